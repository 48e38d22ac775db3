/*
 * Runs a radio track list screen: it gets a playlist either by loading a saved JSON copy through
 * Radio114682_PlaylistManager or by building one from resource arrays, shows it in a RecyclerView,
 * and sends play, pause, stop, previous and next requests to a bound AudioService as start
 * intents. Playback state comes back through local broadcasts from the audio service and the
 * playlist manager. AudioServiceReceiver and PlaylistManagerReceiver turn those broadcasts into
 * title, time, seek bar, blink and list updates. onStart binds and registers and onStop unbinds,
 * unregisters and saves. Track context menus open a track info dialog, set ringtones through two
 * permission steps, share text and drive the audio cache.
 */
package com.mivorio.dev396765.app385832;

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

public class Radio114682 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener,
		TrackListAdapter.ContextMenuListener
{
	/**
	 * Static, so a single value is shared by every instance of this screen.
	 */
	private static boolean enabledByDefault = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent of type
	 * MIVORIO_PARENT_TYPE can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Last swatch colour passed to onToolbarSwatchReady; it is painted as the background of the
	 * music controls layout.
	 */
	private int toolbarColor;

	/**
	 * Mirrors whatever setTrackTitle last showed, even when the title view was not found; it is
	 * saved in instance state and compared with R.string.no_track to decide whether a stop or a
	 * new now-playing text blanks the title.
	 */
	private String statusText;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Keys in this activity's own preferences written by saveScrollState; only LIST_INDEX_PREF is
	 * read back, by restoreScrollPosition.
	 */
	private static final String LIST_INDEX_PREF = "listIndex";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	private static final String PLAYER_STATE_PREF = "playerState";

	/**
	 * Parent type string handed to parentChecker.
	 */
	private static final String MIVORIO_PARENT_TYPE = "material";

	/**
	 * -1 means not resolved yet; onCreate fills it from AppUtils.getThemeId, and share texts use
	 * it to look up the app name.
	 */
	int themeId = -1;

	/**
	 * Keeps a ringtone request alive across asynchronous permission prompts: type 1 ringtone, 2
	 * notification, 3 alarm, plus the track index; -1 in either means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The list this screen shows; it may be swapped for the service's own instance when both
	 * describe the same playlist, so index and state then live in one object.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	private TrackInfoTask cacheObserver;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Lazily created by showToast and then reused for every later message.
	 */
	private Toast toast = null;

	/**
	 * Primary tints the play, pause and stop icons and the title and time text; applyThemeColor
	 * derives secondary from it.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound turns true only in onServiceConnected; bindPending marks that bindService was
	 * called so onStart and playTrack do not bind twice, and onStop clears both when it unbinds.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * Set when the cache service connects; cache-related code checks it for null and falls back to
	 * start intents.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Feature switches deciding which context menu entries onCreateTrackContextMenu adds and which
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	/**
	 * Set up in onCreate; refreshPlaylistView fills it and saveScrollState and
	 * restoreScrollPosition read its first visible row through layoutManager.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Looked up lazily because the controls are inflated from a ViewStub in onCreate.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Flips on every blink tick so the time view alternates between visible and invisible.
	 */
	private boolean timeBlinkState = false;
	private TextView currentTimeView;

	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Track info dialog state; all of these except trackInfoView and loadTask go into the saved
	 * instance state so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched; it is non-null only while a fetch is running, and onCreate
	 * treats a restored value as an unfinished fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task; the progress dialog's cancel listener and onDestroy cancel it, and every
	 * result path sets it back to null.
	 */
	TrackInfoTask loadTask;
	/**
	 * A live-stream uri equal to this value skips the Shoutcast fetch and shows empty stream info,
	 * and the analytics detail reports it as invalid.
	 */
	volatile String lastBadHtml;

	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spin is requested before the menu exists; onCreateOptionsMenu applies it
	 * once the refresh item is created.
	 */
	private boolean progressStartPending;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True when the resource arrays describe a playlist that has to be expanded by the manager;
	 * onRestart and onStop act only in that case.
	 */
	private boolean playlistExpandable;
	private boolean refreshPending;
	private boolean retainingConfig;

	/**
	 * Created with the activity on the UI thread, so runnables posted from task callbacks run
	 * there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" extra on a fresh start; -1 means none, and whichever
	 * path plays it first resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When the service connects, this reconciles the screen's playlist with the service's before
	 * any autoplay happens, so the track index refers to the list the service will use.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// serviceRef.get() can yield null, which is why the code below checks audioService
			// before each use.
			ServiceBinder binder = (ServiceBinder)service;

			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// Refreshes title, time and buttons at once, since broadcasts sent before the binding
			// were not seen.
			updatePlaybackUi();

			// A service already paused on this playlist restarts the blinking time, matching the
			// Paused branch of AudioServiceReceiver.
			if(audioService != null && isCurrentPlaylistPlaying() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinkTask != null)
					blinkTask.start();
			}

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with a non-empty list is adopted only when it is the same playlist; a
				// service with no list or an empty one receives this screen's list instead.
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSameAs(servicePlaylist))
					{
						// Sharing the service's instance means its current index and playback
						// state show up in the adapter without copying.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Autoplay wins over a pending refresh and clears both flags, so the list never
				// starts at track 0 as well.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
					return;
				}

				// With no autoplay, a pending refresh starts playback from the first track.
				if(refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// Once bound, the cache service is pointed at the shared cache file and asked to fold
			// this screen's own cache file into it.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio114682_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheObserver = null;
		}
	};

	// Toggles the current time view while playback is paused.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		// Each tick shows or hides the time view; blinkTask.start and blinkTask.stop are called
		// from the Paused and other state branches.
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				int visibility = (timeBlinkState) ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				timeBlinkState = !timeBlinkState;
			}
		}
	});

	/**
	 * Updates the seek bar and time text from the service position and reposts itself one second
	 * later while the service is still playing, so a pause or stop ends the loop without an
	 * explicit removal.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService == null)
				return;

			if(seekBar != null)
			{
				// A position of -1 means the service has no position yet, and the text then falls
				// back to 0:00.
				int currentTimeMS = audioService.getPosition();

				if(currentTimeMS != -1)
				{
					seekBar.setProgress(currentTimeMS);
					setCurrentTimeText(TimeFormatter.format(currentTimeMS));
				}
				else
				{
					seekBar.setProgress(currentTimeMS);
					setCurrentTimeText("0:00");
				}

				// The seek bar hosts the repost when it exists; onStop removes the callback from
				// both possible hosts.
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);

				return;
			}

			// Without a seek bar only the time text changes, and the time view hosts the repost;
			// setCurrentTimeText has looked the view up by then.
			int currentTimeMS = audioService.getPosition();

			if(currentTimeMS != -1)
			{
				setCurrentTimeText(TimeFormatter.format(currentTimeMS));
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			if(audioService.isPlaying())
				currentTimeView.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Negative indexes are ignored; any other index plays through playTrack and logs a Play event.
	 */
	@Override
	public final void onTrackClick(final int trackIndex)
	{
		if(trackIndex < 0)
			return;

		playTrack(trackIndex);
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio114682");
	}

	/**
	 * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * track info) and its item id carries the track index, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex)
	{
		// Out-of-range indexes and a missing playlist produce no header and no entries.
		if(playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		final AudioItem audioItem = playlist.getItem(trackIndex);

		if(audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			// The track info entry appears only when the item exists; a null item gets a generic
			// header instead.
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio, since setRingtoneFromItem refuses ringtones
		// without one.
		if(ringtoneEnabled && hasPhoneRadio())
		{
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if(notificationSoundEnabled)
		{
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if(alarmSoundEnabled)
		{
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if(shareEnabled)
		{
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The text is built from the item's own fields, for example title "Song", album "A", year
	 * "1999" gives "Song (A, 1999)". An http item also gets its uri appended. Without a title,
	 * only the uri is used. A non-empty result is wrapped in R.string.listening_to.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		// Starts empty, so an item with neither title nor uri produces an empty result.
		String description = "";

		if(audioItem != null)
		{
			String title = audioItem.title;

			if(title != null && title.length() > 0)
			{
				String album = audioItem.album;
				boolean hasAlbum = (album != null && album.length() > 0);

				String artist = audioItem.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);

				String year = audioItem.year;
				boolean hasYear = (year != null && year.length() > 0);

				description = title;

				if(hasAlbum || hasArtist || hasYear)
				{
					description += " (";

					if(hasAlbum)
					{
						description += album;

						if(hasArtist)
							description += ", " + artist;

						if(hasYear)
							description += ", " + year;
					}
					else if(hasArtist)
					{
						description += artist;

						if(hasYear)
							description += ", " + year;
					}
					else if(hasYear)
					{
						description += year;
					}

					description += ")";
				}

				// A remote item gets its uri after a space, following the parenthesis if there is
				// one.
				if(audioItem.isRemote())
				{
					if(description.length() > 0)
						description += " " + audioItem.uri;
					else
						description = audioItem.uri;
				}
			}
			else
			{
				// With no usable title the uri is the whole description, and the remote check
				// above is not repeated.
				title = audioItem.uri;

				if(title != null && title.length() > 0)
					description = audioItem.uri;
			}
		}

		// An empty result stays empty instead of being wrapped, so callers can substitute the
		// app-name text.
		description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
		return description;
	}

	/**
	 * Records the request first so asynchronous answers can find it, then makes sure external
	 * storage may be written. When the system asks for a rationale, a confirm dialog is shown
	 * first; otherwise the runtime permission is requested straight away. The request code equals
	 * what (1 to 3), which onRequestPermissionsResult maps back to a ringtone type.
	 */
	private void setRingtoneWithPermission(final int what, final int trackIndex)
	{
		pendingRequestType = what;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");

		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = {
									"android.permission.WRITE_EXTERNAL_STORAGE"
								};

								// Uses the stored type as the request code; it equals what unless
								// another request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Radio114682.this, permissions,
										pendingRequestType);
								break;
							// Cancel, or any button other than OK, drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				// Returns at once; the outcome comes back through the dialog listeners and
				// onRequestPermissionsResult.
				showConfirmDialog(message, clickListener, cancelListener);
				return;
			}

			String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE" };
			ActivityCompat.requestPermissions(Radio114682.this, permissions, what);
			return;
		}

		// Permission already held: the type is mapped to a RingtoneManager constant, and values
		// outside 1 to 3 do nothing.
		switch(what)
		{
			case 1:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Cleared only on this synchronous path; the asynchronous paths clear it in their own
		// callbacks.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist and passes maxAgeMillis
	 * through as its maximum age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver, which expands from resources when nothing was
	 * loaded.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.action.LOAD",
				null, this, Radio114682_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
				"Radio114682_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from a task listener; it clears the task references at once and posts the dialog swap
	 * to the handler, so the progress dialog is removed and the info dialog shown on the handler's
	 * thread.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		loadTask = null;
		trackInfoItem = null;

		if(handler == null)
			return;

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				applyStreamInfo(audioItem, streamInfo);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_SHOW_TRACK_INFO);

				// The analytics detail reports whether the item's uri differs from lastBadHtml.
				String eventDetails = "Invalid 7.html";
				if(isDifferentFromLastBad(audioItem.uri))
					eventDetails = "Valid 7.html";
				Analytics.trackEvent("Radio", "Show Track Info", eventDetails);
			}
		});
	}

	/**
	 * Fills the dialog fields for a stream. A null info or the StreamInfo.empty() instance
	 * (compared by identity) gives just the item title and no stream block. Otherwise a non-empty
	 * song title is added after two line separators, for example "Station", blank line, "Song".
	 */
	private void applyStreamInfo(AudioItem audioItem, StreamInfo streamInfo)
	{
		String shoutcastInfo;

		if(streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String separator = System.getProperty("line.separator");

			if(streamInfo.getSongTitle().length() > 0)
				trackInfoTitle = audioItem.title + separator + separator + streamInfo.getSongTitle();
			else
				trackInfoTitle = audioItem.title;

			// Five lines: online or offline (any non-zero status counts as online), current and
			// unique listeners, peak, maximum and bitrate.
			shoutcastInfo =
					getString(streamInfo.status != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline) + separator +

					getString(R.string.metadata_current_listeners,
					streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +

					getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
					getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		// Stream info carries no tags, so artist, album and year are blanked rather than left over
		// from an earlier track.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Writes the mode to both the screen's playlist and the service's list, which can be separate
	 * objects, then stores its enum name under PLAYLIST_MODE where getShuffleMode reads it back. A
	 * null or empty modeString keeps the change silent, as the options menu uses it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String modeString)
	{
		Playlist target = playlist;

		if(target != null)
			target.shuffleMode = mode;

		target = null;

		if(audioService != null)
			target = audioService.getPlaylist();

		if(target != null)
			target.shuffleMode = mode;

		SharedPreferences prefs = getAudioPrefs();

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				// commit writes synchronously, so a following getShuffleMode already sees the new
				// value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(modeString != null && modeString.length() > 0)
			showToast(modeString);
	}

	/**
	 * Same pattern for repeat: the service gets it through setRepeatMode, the playlist directly,
	 * and the name is stored under REPEAT_MODE. PlaylistManagerReceiver resets repeat to OFF
	 * whenever a playlist is loaded or expanded.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String modeString)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);

		if(playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAudioPrefs();

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(modeString != null && modeString.length() > 0)
			showToast(modeString);
	}

	/**
	 * One click listener serves both buttons and tells them apart by which; back or outside taps
	 * reach only the cancel listener.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(title)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();

		dialog.show();
	}

	/**
	 * Shows exactly one of play and pause when both exist: pause only while active is true and the
	 * service is on this playlist; active false always shows play.
	 */
	private void updatePlayPauseButtons(boolean active)
	{
		boolean isPlaying = (active && isCurrentPlaylistPlaying());

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * that the file exists at the path the service reports.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri, or one equal to lastBadHtml, counts as not different; while lastBadHtml is null
	 * every non-null uri differs.
	 */
	private boolean isDifferentFromLastBad(String uri)
	{
		if(uri == null || uri.equals(lastBadHtml))
		{
			return false;
		}

		return true;
	}

	/**
	 * Records the request, then offers the system write-settings screen for this package. Its
	 * result comes back to onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which resumes the
	 * request through setRingtoneWithPermission. Cancel or back drops it.
	 */
	private void requestWriteSettingsPermission(final int what, final int trackIndex)
	{
		pendingRequestType = what;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener clickListener =
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, clickListener, cancelListener);
	}

	// Moves the given playlist to the service's current track and hands it to the service.
	private void showPlaylistTrackInfo(Playlist newList)
	{
		// Without a service nothing is handed over; with a service but no service list, newList is
		// handed over as is.
		if(audioService == null || newList == null)
			return;

		Playlist serviceList = audioService.getPlaylist();

		if(serviceList != null)
		{
			Playlist.prepare();

			// When the service list is not this screen's list but is the same playlist as newList,
			// the current track is carried over: the service's index is kept if it still points at
			// the service's current item, otherwise newList is searched by item and then by uri,
			// for example an index of 4 that now holds another item is replaced by the item's
			// position in newList.
			if(!serviceList.matches(playlist))
			{
				// A service list for some other playlist leaves the service untouched.
				if(!serviceList.isSameAs(newList))
					return;

				int trackIndex = serviceList.getCurrentIndex();

				if(trackIndex == -1 ||
					!AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();

					if(currentItem != null)
					{
						trackIndex = newList.indexOf(currentItem);

						if(trackIndex == -1)
							trackIndex = newList.indexOfUri(currentItem.uri);
					}
					else
					{
						trackIndex = -1;
					}
				}

				// An index of -1 keeps whatever current index newList already had.
				if(newList.isValidIndex(trackIndex))
					newList.setCurrentIndex(trackIndex);
			}

			// Copies the service state so list rows reflect whether the track plays or is paused.
			newList.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newList);
		audioService.playerType = 3;
	}

	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			// One lazily created Toast is reused, so each call updates and reshows the same toast.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A theme of -1 takes the primary colour from the toolbar_theme attribute; any other value is
	 * used directly as the colour. Without a toolbar theme, secondary stays equal to primary. Only
	 * the primary colour is applied, to the play, pause and stop icons and to the title and time
	 * text.
	 */
	private void applyThemeColor(int theme)
	{
		if(theme == -1)
		{
			int backgroundTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if(backgroundTheme != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, backgroundTheme);
				primaryColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		}
		else
		{
			primaryColor = theme;
		}

		secondaryColor = primaryColor;

		int backgroundTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(backgroundTheme != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, backgroundTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(primaryColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if(imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in order: mounted storage, a playlist, an item at the index, not a live stream, and
	 * for ringtones a phone radio; each failure shows a long toast. On success SetRingtoneService
	 * gets the item, the playlist folder and the type, and reports through the broadcasts
	 * SetRingtoneReceiver listens for.
	 */
	private void setRingtoneFromItem(final int position, final int type)
	{
		if(!isExternalStorageMounted())
		{
			// getRingtoneTypeLabel throws for anything but the three RingtoneManager types, so
			// type must be one of them.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist != null)
		{
			AudioItem audioItem = null;

			if(playlist.isValidIndex(position))
				audioItem = playlist.getItem(position);

			if(audioItem != null)
			{
				if(audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if(!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text)
	{
		// Looked up lazily because the view lives in the inflated controls; the cached view is
		// reused afterwards.
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Updates the controls from AudioService broadcasts, but only while the service plays this
	 * screen's playlist; broadcasts about other lists are dropped before the action is read.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isCurrentPlaylistPlaying())
			{
				return;
			}

			if("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);

				// valueOf throws on a missing or unknown name, so the service has to send one of
				// the PlaybackState names.
				switch(AudioService.PlaybackState.valueOf(playbackState))
				{
					// A new track is starting: the title comes from the service, pause is shown,
					// blinking stops with the time visible, and position resets to 0:00.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if(blinkTask != null)
						{
							if(currentTimeView != null)
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if(seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar may have been dropped in onStop, so it is looked up again
						// before being reset.
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinkTask != null)
						{
							if(currentTimeView != null)
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// A title showing a track name or an error is blanked; the no-track text
						// and a null status stay.
						if(statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if(blinkTask != null)
						{
							if(currentTimeView != null)
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;
					// Paused shows play and starts the blinking time; the blink stops again on the
					// next Preparing, Stopped or Playing.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTask != null)
							blinkTask.start();
						break;
					default:
						break;
				}

				// Every state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int positionInMS = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(positionInMS);
					setCurrentTimeText(TimeFormatter.format(positionInMS));
				}
				else
				{
					int positionInMS = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(positionInMS));
				}
			}
			else if("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra(
						"com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track label. Otherwise, a stopped service keeps the
				// title blank instead of showing the new text, unless the no-track label or
				// nothing is showing.
				if(nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if(audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the title as it is.
				if(errorMsg != null)
					setTrackTitle(errorMsg);
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// Stored even when the view is missing, so the text is saved in instance state and
		// compared later.
		statusText = title;

		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager: LOADED adopts and re-saves the list, NOT_LOADED starts an
	 * expansion from resources, EXPANDED adopts the list and stops the refresh spin, and an ERROR
	 * with ERROR_EXPANDING only stops the spin.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: the service takes the new list only if it
				// had none or was playing the earlier version of this playlist.
				boolean serviceUpdatePending = false;
				if(audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();

					if(serviceList == null ||
						serviceList.isSameAs(playlist))
					{
						serviceUpdatePending = true;
					}
				}

				// Loaded lists always start with repeat OFF and the stored or current shuffle
				// mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Radio114682_PlaylistManager.getCurrentPlaylist();

				if(newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Aligns the new list with the service's current track and hands it over when
					// bound.
					showPlaylistTrackInfo(playlist);
					refreshPlaylistView();
					savePlaylist();

					if(serviceUpdatePending)
					{
						// serviceUpdatePending can only be true when audioService was non-null at
						// the check above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Restarts the blink if the service is paused on this list, as on service
					// connection.
					if(audioService != null && isCurrentPlaylistPlaying() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinkTask != null)
							blinkTask.start();
					}
				}
			}
			else if("com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy, so the list is built from the resource arrays instead.
				expandPlaylist();
			}
			else if("com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceUpdatePending = false;
				if(audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();

					if(serviceList == null ||
						serviceList.isSameAs(playlist))
					{
						serviceUpdatePending = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Radio114682_PlaylistManager.getCurrentPlaylist();

				if(newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					showPlaylistTrackInfo(playlist);
					refreshPlaylistView();

					if(serviceUpdatePending)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no list came back, so the spin never stays on.
				hideRefreshAction();
			}
			else if("com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusString = intent.getStringExtra(
						"com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
				if(playlistStatusString != null)
				{
					// valueOf throws on an unknown status name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

					switch(playlistStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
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
	 * Marks the index current, then needs both an item from the adapter and a bound service;
	 * without either it returns with only the index changed. Otherwise the service receives the
	 * playlist and a play intent with the track index.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
			playlist.setCurrentIndex(position);

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = ((adapter != null) ? (AudioItem)adapter.getItem(position) : null);

		if(audioItem == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);

		Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", position);
		startService(intent);

		// updatePlaybackUi only refreshes the title while trackTitleView is null, so clearing it
		// here makes the new track's title appear.
		trackTitleView = null;

		if(!serviceBound)
		{
			bindPending = true;
			// The play intent doubles as the bind intent; updatePlaybackUi then runs from
			// onServiceConnected.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
	 * value, for example 0.
	 */
	private String getRingtoneTypeLabel(final int type)
	{
		int resourceId;

		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resourceId);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio114682_activity_title);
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

	/**
	 * Returns "radio_event", the lower-cased type followed by "_event".
	 */
	private static String analyticsEventName()
	{
		String prefix = "Radio".toLowerCase();
		return prefix + "_event";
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

	/**
	 * Delegates to the shared checker with MIVORIO_PARENT_TYPE.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, MIVORIO_PARENT_TYPE);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Seeds the manager with a playlist carrying only name, source, modes and owner class, then
	 * asks the manager service to fill it from the four resource arrays and save it to the JSON
	 * file afterwards. The refresh spin runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio114682_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio114682/radio_playlist_6";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio114682_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio114682_track_files);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio114682_track_titles);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio114682_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio114682_track_types);
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
				"Radio114682_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist, then restores
	 * the saved scroll row. With a bound service it may start playback: a pending autoplay track
	 * first, otherwise track 0 when a refresh is pending.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio114682));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean isFromSingleList = playlist.isSameAs(
					audioService.getPlaylist());

				// Plays only if the service is stopped or paused on another list, so a track
				// paused on this list is not restarted; for example autoplay 2 while paused here
				// plays nothing but still clears autoPlayTrack.
				if(audioService.isStopped() || (audioService.isPaused() && !isFromSingleList))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Returns with refreshPending still set, so a later call can act on it.
				if(!refreshPending)
					return;

				boolean isFromSingleList = playlist.isSameAs(
					audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !isFromSingleList))
				{
					playTrack(0);
				}
			}

			refreshPending = false;
		}
	}

	// Brings the cache entries of the playlist's tracks in line with the player state.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * doInBackground and onPostExecute dereference this reference, so it has to be assigned
		 * before execute.
		 */
		Radio114682 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changesMade = false;

			if(playlist != null && activity.audioCacheService != null)
			{
				// Both flags are read once per pass; networkAvailable gates every file check and
				// networkOnWiFi gates queued downloads.
				boolean networkAvailable = NetworkState.isStorageReadable();
				boolean networkOnWiFi = NetworkState.isConnected();

				if(activity.audioService != null)
				{
					boolean isFromSingleList = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());

					AudioItem activeAudioItem;

					// For another playlist, AudioItem.empty() ensures that no item counts as the
					// active one.
					if(isFromSingleList)
						activeAudioItem = activity.audioService.getCurrentItem();
					else
						activeAudioItem = AudioItem.empty();

					int listSize = activity.playlist.size();

					// Checks isCancelled on every item, so the cancel in onStop ends the pass
					// early.
					for(int i = 0; i < listSize && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem == null)
							continue;

						String libraryUri = audioItem.uri;
						boolean activeItem = audioItem.isSameAs(activeAudioItem);

						if(activity.audioCacheService.isDownloaded(libraryUri))
						{
							CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(libraryUri);

							// A downloaded flag without a readable file on disk is cleared; a
							// DOWNLOADED state without the flag either regains the flag when the
							// file is there or drops to NONE.
							if(cacheItem.downloaded)
							{
								if(!(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setDownloaded(libraryUri, false);
									changesMade = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setDownloaded(libraryUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(libraryUri, CacheItem.CacheState.NONE);
								}

								changesMade = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued items start downloading on WiFi, but only downloadable,
							// non-live ones.
							if(networkOnWiFi && cacheState == CacheItem.CacheState.QUEUED)
							{
								if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									activity.audioCacheService.downloadFile(audioItem.uri);
							}
							else if((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!isFromSingleList || !activeItem))
							{
								activity.audioCacheService.setStatus(libraryUri, CacheItem.CacheState.STOPPED);
								changesMade = true;
							}
						}

						// The active item's entry mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused; any other service state skips it
						// unchanged.
						if(isFromSingleList && activeItem)
						{
							CacheItem.CacheState activeState;

							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
									activeState = CacheItem.CacheState.STREAMING;
								else
									activeState = CacheItem.CacheState.PLAYING;
							}
							else if(activity.audioService.isPaused())
								activeState = CacheItem.CacheState.PAUSED;
							else
								continue;

							activity.audioCacheService.setStatus(libraryUri, activeState);
							changesMade = true;
						}
					}
				}
				else
				{
					// Without a bound service only the downloaded flag is reconciled with the
					// files on disk.
					int listSize = activity.playlist.size();

					for(int i = 0; i < listSize && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem == null)
							continue;

						String libraryUri = audioItem.uri;

						if(activity.audioCacheService.isDownloaded(libraryUri))
						{
							CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(libraryUri);

							if(cacheItem.downloaded)
							{
								// Consistent entries skip the changesMade update through continue.
								if(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									continue;

								activity.audioCacheService.setDownloaded(libraryUri, false);
							}
							else
							{
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(libraryUri, true);
								else
									activity.audioCacheService.setStatus(libraryUri, CacheItem.CacheState.NONE);
							}

							changesMade = true;
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changesMade;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread; the list is redrawn only if the pass finished and changed
			// something.
			Boolean changesMade = (Boolean)result;

			if(!isCancelled() && changesMade && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Private preferences shared under the AudioActivity name; they hold PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Order: stored name, then the playlist's mode, then the service's, then SEQUENTIAL. valueOf
	 * throws if the stored name is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if(shuffleMode == null)
		{
			Playlist current = playlist;

			if(current != null)
				shuffleMode = current.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if(prefs != null)
		{
			// Defaults to row 0 when nothing was saved.
			int scrollPosition = prefs.getInt(LIST_INDEX_PREF, 0);

			if(layoutManager != null)
				layoutManager.scrollToPosition(scrollPosition);
		}
	}

	private void saveScrollState()
	{
		if(layoutManager != null)
		{
			// NO_POSITION, for example with an empty list, is saved as row 0.
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(scrollPosition == RecyclerView.NO_POSITION)
				scrollPosition = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt(LIST_INDEX_PREF, scrollPosition);

					// Also records the playback state name and current index; without a layout
					// manager nothing is saved at all.
					if(playlist != null)
					{
						editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the bound service holds the same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null && playlist != null &&
			playlist.isSameAs(
			audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// Write-settings became a separate grant with API 23, so older systems always report true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasPhoneRadio()
	{
		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means none.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise the request is
	 * remembered in progressStartPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		boolean startSpin;

		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startSpin = false;
		}
		else
		{
			startSpin = true;
		}

		progressStartPending = startSpin;
	}

	private void hideRefreshAction()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressStartPending = false;
	}

	/**
	 * Acts only while the service holds this playlist. It refreshes the title if the title view
	 * has not been looked up yet, shows the position (0:00 for -1 or no track) and restarts
	 * progressUpdater while playing.
	 */
	private void updatePlaybackUi()
	{
		if(audioService != null && isCurrentPlaylistPlaying())
		{
			if(audioService.hasTrack())
			{
				if(trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				String positionString = "";
				int currentTimeMS = audioService.getPosition();

				if(currentTimeMS != -1)
					positionString = TimeFormatter.format(currentTimeMS);
				else
					positionString = "0:00";

				setCurrentTimeText(positionString);

				if(audioService.isPlaying())
				{
					if(currentTimeView != null)
					{
						// Removing first keeps a single one-second update loop running however
						// often this is called.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				String positionString = "0:00";

				setCurrentTimeText(positionString);
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager saves its static current playlist, so playlist is placed there before the SAVE
	 * intent; the PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.action.SAVE",
			null, this, Radio114682_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME",
			"Radio114682_playlist.json");

		Radio114682_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Back from the system write-settings screen: if writing is now allowed, the stored request
	 * resumes through the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if(canWriteSettings())
			{
				if(pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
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
	 * Routes the control buttons. Play hands the list to the service and plays the playlist's
	 * current index, 0 without a playlist. Previous and next go through the service when it holds
	 * this list; otherwise only the local current index moves and the list redraws.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;

		int viewId = view.getId();

		if(viewId == R.id.play)
		{
			// Play, pause and stop do nothing until the service is bound.
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				int currentTrackId = 0;

				if(playlist != null)
					currentTrackId = playlist.getCurrentIndex();

				intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", currentTrackId);
				intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio114682");
			}
		}
		else if(viewId == R.id.pause)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(viewId == R.id.stop)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(viewId == R.id.prev)
		{
			if(isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(viewId == R.id.next)
		{
			if(isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(viewId == R.id.indicator_shuffle)
		{
			// Toggles relative to the stored mode from getShuffleMode and announces the new state
			// with a toast.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(viewId == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
			// repeat counts as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch(repeatMode)
			{
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item id is the track index set in onCreateTrackContextMenu, and the group id picks the
	 * action; -1 and unknown groups go to super. Every handled group returns true, even when a
	 * guard inside skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();

		if(trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Only stores the item and opens the progress dialog; onPrepareDialog starts the fetch.
		if(groupId == 6)
		{
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				if(audioItem != null)
				{
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch(groupId)
		{
		// Write-settings comes first; once it is granted, setRingtoneWithPermission still checks
		// storage permission.
		case 1:
			if(ringtoneEnabled)
			{
				if(canWriteSettings())
					setRingtoneWithPermission(1, trackIndex);
				else
					requestWriteSettingsPermission(1, trackIndex);
			}
			break;

		case 2:
			if(notificationSoundEnabled)
			{
				if(canWriteSettings())
					setRingtoneWithPermission(2, trackIndex);
				else
					requestWriteSettingsPermission(2, trackIndex);
			}
			break;

		case 3:
			if(alarmSoundEnabled)
			{
				if(canWriteSettings())
					setRingtoneWithPermission(3, trackIndex);
				else
					requestWriteSettingsPermission(3, trackIndex);
			}
			break;

		case 4:
		{
			if(shareEnabled)
			{
				Intent intent = null;

				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if(audioItem != null)
					{
						String description = describeTrack(audioItem);

						// An empty description, for an item with no title and no uri, falls back
						// to the listening-to text with the app name.
						if(description.length() == 0)
						{
							description = getString(R.string.listening_to,
									AppUtils.getAppName(this, themeId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if(intent != null)
					startActivity(intent);
			}

			break;
		}

		// Download then play: a PendingIntent to AudioService PLAY carries the track index,
		// playlist id, manager prefs name, title and a nested PendingIntent that reloads the
		// playlist, and the cache fires it once the download finishes. Live streams and
		// non-downloadable items are skipped.
		case 11:
		{
			if(playlist == null)
				break;

			AudioItem audioItem = playlist.getItem(trackIndex);

			if(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
				break;

			// Each PendingIntent takes its own request code from RequestCodes.next(), so the play
			// and reload intents are kept apart rather than matched as one.
			int requestCode = RequestCodes.next();
			String trackTitle = audioItem.title;

			Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
				null, this, AudioService.class);

			playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);

			if(playlist != null)
				playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);

			playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
					Radio114682_PlaylistManager.getPrefsName());

			if(trackTitle != null && !trackTitle.isEmpty())
				playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);

			Intent loadIntent = Radio114682_PlaylistManager.createLoadIntent(
				this, "Radio114682_playlist.json");

			playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

			PendingIntent playPendingIntent = PendingIntent.getService(
				this, requestCode, playIntent, 0);

			if(playPendingIntent == null)
			{
				Toast.makeText(this, R.string.error_unable_to_start_audio_service,
					Toast.LENGTH_LONG).show();
				break;
			}

			// A bound cache service is called directly; otherwise the same request goes out as a
			// DOWNLOAD intent with the autoplay extras.
			if(audioCacheService != null)
			{
				audioCacheService.download(audioItem.uri,
					false, true, playPendingIntent);
			}
			else
			{
				Intent serviceIntent = new Intent(
					"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
					null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
					audioItem.uri);
				serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
				serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
					playPendingIntent);
				startService(serviceIntent);
			}

			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio114682");
			break;
		}

		// Download only, with the same eligibility rules as group 11 and autoplay off.
		case 12:
		{
			if(playlist == null)
				break;

			AudioItem audioItem = playlist.getItem(trackIndex);

			if(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
				break;

			if(audioCacheService != null)
			{
				audioCacheService.downloadFile(audioItem.uri);
			}
			else
			{
				Intent serviceIntent = new Intent(
					"com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
					null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
					audioItem.uri);
				serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}

			break;
		}

		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
		{
			if(playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				if(audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}

			break;
		}

		// Both groups simply play the track like a list click.
		case 14:
		case 15:
		{
			playTrack(trackIndex);

			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio114682");
			break;
		}

		// Pauses only if the track is the service's current one on this playlist.
		case 16:
		{
			if(audioService == null || playlist == null)
				break;

			if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

			break;
		}

		// Stops only under the same condition as pause.
		case 17:
		{
			if(audioService == null || playlist == null)
				break;

			if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

			break;
		}

		// Stops the track if it is current here and resets its saved progress to 0, or only resets
		// the progress otherwise; progress needs the bound cache service.
		case 18:
		{
			if(audioService == null || playlist == null)
				break;

			boolean changesMade = false;

			if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				audioService.stopPlayback();

				if(audioCacheService != null)
					audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

				changesMade = true;
			}
			else if(audioCacheService != null)
			{
				audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
				changesMade = true;
			}

			if(changesMade)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}

			break;
		}

		// Deletes the cached file, directly or through a DELETE intent when the cache service is
		// not bound.
		case 19:
		{
			if(playlist == null)
				break;

			AudioItem audioItem = playlist.getItem(trackIndex);

			if(audioItem == null)
				break;

			if(audioCacheService != null)
			{
				audioCacheService.deleteFile(audioItem.uri);
			}
			else
			{
				Intent serviceIntent = new Intent(
					"com.mivorio.dev396765.app385832.AudioCache.action.DELETE",
					null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
					audioItem.uri);
				startService(serviceIntent);
			}

			break;
		}

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Order matters: controls are inflated and wired before any lookup, state is restored, the
	 * autoplay extra is read, and only then is the playlist chosen. Expandable lists load
	 * asynchronously through the manager, plain lists are built from resources right away, and a
	 * manager that is already loading is left to answer through broadcasts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio114682_activity_title);

		ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
		if(controlsView != null)
		{
			controlsView.setLayoutResource(R.layout.radio_controls);

			// NO_ID lets the inflated view keep the id from its own layout.
			controlsView.setInflatedId(View.NO_ID);
			View playerView = controlsView.inflate();
			if(playerView == null)
				controlsView.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		if(stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if(stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Improves performance when data changes don't change layout size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeId == -1)
			themeId = AppUtils.getThemeId(this);

		boolean restoreOnly = false;

		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState
				.getBoolean(STATE_SHOW_TRACK_INFO);
			lastBadHtml = savedInstanceState
				.getString(STATE_LAST_BAD_HTML);
			trackInfoItem = (AudioItem)savedInstanceState
				.getParcelable(STATE_GETTING_TRACK_INFO_ITEM);

			// A saved item means a fetch was running, which marks this creation as a restore.
			if(trackInfoItem != null)
				restoreOnly = true;

			trackInfoTitle = savedInstanceState
				.getString(STATE_TRACK_INFO_TITLE);

			trackInfoAlbum = savedInstanceState
				.getString(STATE_TRACK_INFO_ALBUM);

			trackInfoArtist = savedInstanceState
				.getString(STATE_TRACK_INFO_ARTIST);

			trackInfoYear = savedInstanceState
				.getString(STATE_TRACK_INFO_YEAR);

			trackInfoShoutcast = savedInstanceState
				.getString(STATE_TRACK_INFO_SHOUTCAST);

			trackInfoDescription = savedInstanceState
				.getString(STATE_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState
				.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState
				.getString(STATE_STATUS_TEXT);

			if(statusText != null)
				setTrackTitle(statusText);

			progressStartPending = savedInstanceState
				.getBoolean(STATE_START_PROGRESS_PENDING);

			needRefreshAction = savedInstanceState
				.getBoolean(STATE_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState
				.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		if(intent != null)
		{
			// Read only on a fresh start, so a rotation does not replay the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		if(!Radio114682_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio114682_track_types,
					R.array.Radio114682_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;
				// A normal start accepts a saved playlist up to one day old; a showing or restored
				// track info dialog passes 0 instead.
				if(!showingTrackInfo && !restoreOnly)
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				else
					loadPlaylist(0);
			}
			else
			{
				// Not expandable: the list comes straight from the four resource arrays, with
				// repeat OFF and the stored shuffle mode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio114682/radio_playlist_6";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
					R.array.Radio114682_track_files,
					R.array.Radio114682_track_titles,
					R.array.Radio114682_track_descriptions,
					R.array.Radio114682_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio114682_track_types,
						R.array.Radio114682_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The manager is still expanding, so the spin is shown until its broadcast arrives.
			if(Radio114682_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();

		// -1 selects the theme-attribute colours until the toolbar swatch arrives.
		applyThemeColor(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState, and OK or cancel clears showingTrackInfo.
	 * Cancelling the progress dialog aborts a running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		case DIALOG_SHOW_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);

			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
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

			return dialog;
		}
		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// removeDialog discards the dialog, so the next showDialog rebuilds it and
					// onPrepareDialog runs again.
					if(loadTask != null)
					{
						loadTask.cancel(true);
						loadTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is forced into the toolbar with its icon. The refresh item stays only when
	 * needRefreshAction is set, and a spin requested earlier is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(shareAsAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null)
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

		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressStartPending)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops references; unbinding and receiver cleanup already
	 * happen in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if(loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handled items return true; everything else goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// Saves the scroll row first so refreshPlaylistView can restore it after expansion.
			saveScrollState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio114682");
			Analytics.trackEvent("Radio", "Refresh", null);
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
		{
			String description = "";

			// The text prefers the service's now-playing text, then the playlist's current item
			// through describeTrack, then the app name.
			if(audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();

				// The no-track label is never shared as a title.
				if(trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track)))
				{
					description = getString(R.string.listening_to, trackTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();

				// A remote item's uri is appended after a space, or stands alone when there is no
				// title text.
				if(audioItem != null && audioItem.isRemote())
				{
					if(description.length() > 0)
						description += " ";

					description += audioItem.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				description = describeTrack(playlist.getCurrentItem());
			}

			if(description.length() == 0)
			{
				description = getString(R.string.listening_to,
						AppUtils.getAppName(this, themeId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
				null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;
		}

		if(handled)
			return true;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Scroll row and player state are saved on every pause, so they survive even if the
		// process is ended.
		saveScrollState();
		retainingConfig = false;
	}

	/**
	 * For the progress dialog, starts a fetch chosen by item type: live streams use
	 * ShoutcastInfoTask unless the uri equals lastBadHtml, assets use AssetInfoTask on a
	 * descriptor from the assets, and everything else uses StreamInfoTask. For the info dialog, it
	 * fills the view from the trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView textView;
		View lineView;
		View headingView;
		final ScrollView scroller;

		switch(id)
		{
		case DIALOG_GETTING_TRACK_INFO:
		{
			final AudioItem audioItem = trackInfoItem;

			// With no item, dismissal and the error toast are posted, so they run after this
			// prepare call returns.
			if(audioItem == null)
			{
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Radio114682.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}

				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				return;
			}

			if(audioItem.type.isLiveStream())
			{
				if(isDifferentFromLastBad(audioItem.uri))
				{
					trackInfoItem = audioItem;

					ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(StreamInfo streamInfo)
						{
							showTrackInfo(audioItem, streamInfo);
						}
					});

					loadTask = shoutcastTask;
					shoutcastTask.execute(new String[] { audioItem.uri });
					return;
				}

				// A stream matching lastBadHtml skips the network fetch and shows empty stream
				// info.
				showTrackInfo(audioItem, StreamInfo.empty());
				return;
			}

			trackInfoItem = audioItem;

			TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener()
			{
				@Override
				public void onTrackInfo(final StreamInfo info)
				{
					// Values are copied and task references cleared before posting, so a later
					// cancel no longer touches this finished task.
					final String title = info.title;
					final String album = info.album;
					final String artist = info.artist;
					final String year = info.year;
					loadTask = null;
					trackInfoItem = null;

					if(handler == null)
						return;

					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							// A tag title wins; otherwise the playlist title is used.
							if(title != null && title.length() > 0)
								trackInfoTitle = title;
							else
								trackInfoTitle = audioItem.title;

							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_SHOW_TRACK_INFO);
						}
					});
				}
			};

			if(audioItem.isAsset())
			{
				AssetInfoTask assetTask = new AssetInfoTask(tagListener);
				loadTask = assetTask;

				try
				{
					String fileName = audioItem.uri;
					String folder = playlist != null ? playlist.folder : null;
					// A folder prefixes the asset path, for example folder "radio" and uri "a.mp3"
					// give "radio/a.mp3"; a null or empty folder uses the uri alone.
					String assetPath = (folder != null && !"".equals(folder)) ?
							folder + "/" + fileName : fileName;
					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
				}
				catch(IOException e)
				{
					// If the asset cannot be opened, the dialog still appears with the item's own
					// title and description.
					e.printStackTrace();
					loadTask = null;
					trackInfoItem = null;

					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								applyStreamInfo(audioItem, null);
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_SHOW_TRACK_INFO);
							}
						});
					}
				}

				return;
			}

			StreamInfoTask remoteTask = new StreamInfoTask(tagListener);
			loadTask = remoteTask;
			remoteTask.execute(new String[] { audioItem.uri });
			return;
		}

		// Does nothing unless the dialog is meant to show and its view exists. The title falls
		// back to track_has_no_title, and each of artist, album, year, stream and description
		// shows its heading, line and text only when the text is non-empty.
		case DIALOG_SHOW_TRACK_INFO:
		{
			if(!showingTrackInfo || trackInfoView == null)
				return;

			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if(textView != null)
			{
				String title;

				if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					title = trackInfoTitle;
				else
					title = getString(R.string.track_has_no_title);

				textView.setText(title);
			}

			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

			if(trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if(headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if(lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if(textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headingView != null)
					headingView.setVisibility(View.GONE);

				if(lineView != null)
					lineView.setVisibility(View.GONE);

				if(textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);

			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if(headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if(lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if(textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headingView != null)
					headingView.setVisibility(View.GONE);

				if(lineView != null)
					lineView.setVisibility(View.GONE);

				if(textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);

			if(trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if(headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if(lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if(textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headingView != null)
					headingView.setVisibility(View.GONE);

				if(lineView != null)
					lineView.setVisibility(View.GONE);

				if(textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if(headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if(lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if(textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headingView != null)
					headingView.setVisibility(View.GONE);

				if(lineView != null)
					lineView.setVisibility(View.GONE);

				if(textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);

			if(trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if(headingView != null)
					headingView.setVisibility(View.VISIBLE);

				if(lineView != null)
					lineView.setVisibility(View.VISIBLE);

				if(textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

					if(scroller != null)
					{
						// Posted so the saved scroll offset applies after layout; only the
						// description branch restores it.
						scroller.post(new Runnable()
						{
							@Override
							public void run()
							{
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if(headingView != null)
					headingView.setVisibility(View.GONE);

				if(lineView != null)
					lineView.setVisibility(View.GONE);

				if(textView != null)
					textView.setVisibility(View.GONE);
			}
		}
		}
	}

	/**
	 * Managed dialog ids passed to showDialog, removeDialog and onCreateDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keys in the saved instance state bundle, written in onSaveInstanceState and read in
	 * onCreate.
	 */
	private static final String STATE_SHOW_TRACK_INFO =
		"ShowingTrackInfo";

	private static final String STATE_GETTING_TRACK_INFO_ITEM =
		"GettingTrackInfo";

	private static final String STATE_LAST_BAD_HTML =
		"LastBad7Html";

	private static final String STATE_TRACK_INFO_TITLE =
		"TrackInfoTitle";

	private static final String STATE_TRACK_INFO_ALBUM =
		"TrackInfoAlbum";

	private static final String STATE_TRACK_INFO_ARTIST =
		"TrackInfoArtist";

	private static final String STATE_TRACK_INFO_YEAR =
		"TrackInfoYear";

	private static final String STATE_TRACK_INFO_SHOUTCAST =
		"TrackInfoShoutcast";

	private static final String STATE_TRACK_INFO_DESCRIPTION =
		"TrackInfoDescription";

	private static final String STATE_TRACK_INFO_SCROLL_Y =
		"TrackInfoScrollY";

	private static final String STATE_START_PROGRESS_PENDING =
		"StartProgressWhenActionReady";

	private static final String STATE_NEED_REFRESH_ACTION =
		"NeedRefreshAction";

	private static final String STATE_PLAYLIST_IS_EXPANDABLE =
		"PlaylistIsExpandable";

	private static final String STATE_STATUS_TEXT =
			"StatusText";

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the request types sent by setRingtoneWithPermission; on a grant the stored
	 * track is set as that sound type. The pending request is cleared for every code, including
	 * those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult)
	{
		switch(requestCode)
		{
			case 1:
			{
				// The result arrays are empty when the request was interrupted.
				if(grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2:
			{
				if(grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3:
			{
				if(grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permission,
						grantResult);
				break;
			}
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return.
		if(!playlistExpandable)
			return;

		AdManager.refresh();

		// An EXPANDED status expands again and SAVED loads the saved copy up to one day old; other
		// statuses do nothing.
		PlaylistStatus status = Radio114682_PlaylistManager.readStatus(this);

		if(status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if(status == PlaylistStatus.SAVED)
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Marks a configuration change in progress; onPause clears the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Present only while a fetch is running; onCreate relies on its presence to detect a
		// restore.
		if(trackInfoItem != null)
		{
			outState.putParcelable(STATE_GETTING_TRACK_INFO_ITEM,
				trackInfoItem);
		}

		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOW_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the dialog only while it is showing; otherwise the key is
		// absent and onCreate defaults to 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_PENDING, progressStartPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds to AudioService with the START action unless a binding exists or is pending, and
	 * registers each of the three local receivers once, guarded by the null checks. The final
	 * updatePlaybackUi covers changes made while the screen was stopped.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !bindPending)
		{
			bindPending = true;

			Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneServiceFilter = new IntentFilter(
					"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			setRingtoneServiceFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
					setRingtoneServiceFilter);
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter managerFilter = new IntentFilter(
					"com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.mivorio.dev396765.app385832.Radio114682.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
					managerFilter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds, unregisters every receiver, stops the blink and progress loop and drops view
	 * references so they are looked up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Radio114682_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound || bindPending)
		{
			// Unbinds also when binding is still pending, since bindService was already called
			// then.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blink and the progress updates restart when the service connects again.
		if(blinkTask != null)
			blinkTask.stop();
		if(currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if(seekBar != null)
			seekBar.removeCallbacks(progressUpdater);

		// Clearing these makes updatePlaybackUi refresh the title after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int theme)
	{
		// A swatch of -1 leaves the controls' background unchanged; the theme value still goes to
		// applyThemeColor, where -1 means use theme attributes.
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout contentLayout =
					(LinearLayout)findViewById(R.id.music_controls);

			if(contentLayout != null)
				contentLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(theme);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout the base activity installs.
		setContentView(R.layout.audio_main);
	}
}
