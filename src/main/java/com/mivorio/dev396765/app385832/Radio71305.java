/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the on-screen controls in step with what the service reports. The playlist either comes
 * from resource arrays directly or is loaded, expanded and saved by Radio71305_PlaylistManager,
 * which answers through local broadcasts and hands the result back via its static last-playlist
 * slot. onStart binds the service and registers three local receivers; onStop saves, unbinds and
 * unregisters them, and clears cached views so later lookups re-find them. Per-track context menu
 * actions cover ringtone, notification and alarm setting (through write-settings and storage
 * permission steps), sharing, track info and audio cache operations. Track info is fetched while
 * progress dialog 3 is shown, and the result is posted to a Handler that opens info dialog 2.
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
 * Acts as its own click listener for the controls and as the adapter's track-click and
 * context-menu listener, so refreshPlaylistAdapter passes this activity three times when it builds
 * the adapter.
 */
public class Radio71305 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{
    // *** PACKAGE-PRIVATE VARIABLES ***
    int themeId = -1;
    // *** PRIVATE VARIABLES ***
    // Static variables
    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // Reusable variables
	private int mToolbarColor;
    /**
     * Overwritten by applyThemeColor, which onCreate calls at its end, so this starting value
     * holds only until then.
     */
    private int mAccentColor = -536870913;
    /**
     * Derived in applyThemeColor from mAccentColor through ThemeUtils.getSecondaryColor, and left
     * equal to the accent when the toolbar theme attribute resolves to 0.
     */
    private int mToolbarSecondaryColor = -536870913;
    /**
     * Obtained in onCreate and reused by onStart and onStop for registering and unregistering, so
     * onCreate must have run before the first onStart.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * The three receiver fields are non-null only between onStart and onStop; onStart registers a
     * receiver only while its field is null, which prevents a second registration of the same
     * kind.
     */
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    /**
     * Cancelled and cleared in onStop; the background loop checks isCancelled between items, so
     * cancelling stops it at the next track.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean mRetainingInstance;
    // Views
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private ImageButton mPlay;
    private ImageButton mPause;
    private ImageButton mStop;
    private TextView mTrackTitle;
    private TextView mTimeCurrent;
    private SeekBar mSeekBar;
    private View mTrackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState while the
     * dialog is shown, reapplied by onPrepareDialog after layout, and reset to 0 whenever fresh
     * info is shown.
     */
    int mTrackInfoScrollY;
    /**
     * Found in onCreateOptionsMenu only when mNeedRefresh is set; while it is null,
     * showRefreshAction and hideRefreshAction only update mProgressActive.
     */
    private MenuItem mRefreshAction;
    // Strings
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
	/**
	 * The last text passed to setTrackTitle; the stop handling compares it with the no_track
	 * string so that the "no track" placeholder is kept while any other title is blanked.
	 */
	private String mStatusText;
    // Persisted state
    private Playlist mPlaylist;
    /**
     * The item whose info is being fetched; if it survives into a restored state, onCreate loads
     * the playlist with a maximum age of 0 instead of one day.
     */
    AudioItem mGettingTrackInfo;
    boolean mShowingTrackInfo;
    /**
     * Persisted under the "StartProgressWhenActionReady" key, and when it is true
     * onCreateOptionsMenu expands the refresh action as soon as the menu exists.
     */
    private boolean mProgressActive;            // "Progress active" means expanding, saving, or loading the playlist
    /**
     * True when the playlist is expandable; decides whether onCreateOptionsMenu keeps or removes
     * the refresh item.
     */
    private boolean mNeedRefresh;
    private boolean mPlaylistIsExpandable;
    /**
     * When true, refreshPlaylistAdapter and onServiceConnected start track 0 if mAutoPlayTrack is
     * not set, and then clear the flag.
     */
    private boolean mExpandPending;
    /**
     * Holds the uri of the last item whose info fetch returned null or StreamInfo.empty();
     * volatile makes a write from one thread visible to reads on another, and isNotLastBadHtml
     * compares against it to skip repeat fetches of a live stream.
     */
    volatile String mLastBad7Html;
    // Services and tasks
    private TrackInfoTask mConnectTask;
    private AudioService mAudioService;
    /**
     * mServiceBound turns true in onServiceConnected, while mBindRequested turns true as soon as
     * bindService is called; onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both.
     */
    private boolean mServiceBound = false;
    private boolean mBindRequested = false;
    private boolean mAudioCacheBound;
    private AudioCacheService mAudioCacheService;
    /**
     * The running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask mTrackInfoTask;
    // Preferences
    private PlayerType mPlayerPreference = PlayerType.STREAM;
    /**
     * Each of these flags gates both the matching context menu entry and the handler in
     * onContextItemSelected, so a disabled action neither appears nor runs.
     */
    private boolean mRingtoneEnabled = false;
    private boolean mNotificationEnabled = false;
    private boolean mAlarmEnabled = false;
    private boolean mShareEnabled = true;
    private boolean mShowShareAction = true;
    // Ring tone and other permission issues
    private int mPendingRequestType = -1;
    private int mPendingRequestTrack = -1;
    // Other fields
    private Toast mToast = null;
    /**
     * Toggled by the blink runnable on each tick, so the time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean mBlinkVisible = false;
    /**
     * Track to start automatically, read from the "AutoPlayTrack" extra on a fresh launch only; -1
     * means none, and it is reset to -1 once playback has been requested.
     */
    private int mAutoPlayTrack = -1;
    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int mLastRotation = -1;

    // *** PACKAGE-PRIVATE INNER CLASSES ***
    // *** PRIVATE INNER CLASSES ***
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Exactly one branch below runs per broadcast, selected by comparing this action
			// string.
			String action = intent.getAction();

			AudioService.PlaybackState trackState;
			String stateName;

			// If our playlist is not the current service playlist, do not update our UI
			if (!isPlaylistPlaying()) return;

            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				stateName = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant and NullPointerException when the extra is missing.
				trackState = AudioService.PlaybackState.valueOf(stateName);

				switch (trackState) {
					// Preparing shows the now-playing text, switches to the pause button, stops
					// any blinking and resets the seek bar and time to zero.
					case Preparing:
						// Show track title
						if (mAudioService != null) {
							setTrackTitle(mAudioService.getNowPlayingText());
						}
						// Show play/pause buttons
						updatePlayPauseButtons(true);
						// Cancel blinking
						if ((mBlinkTimeTask != null) && (mTimeCurrent != null)) {
							mBlinkTimeTask.stop();
							// The blink may have stopped while the view was INVISIBLE, so it is
							// forced back to VISIBLE here.
							mTimeCurrent.setVisibility(View.VISIBLE);
						}
						// Reset the seek bar and time counter
						if (mSeekBar != null) {
							mSeekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						// onStop clears mSeekBar, so the view is looked up again before it is
						// reset.
						if (mSeekBar == null) {
							mSeekBar = findViewById(R.id.seekbar);
						}
						if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        // Show play/pause buttons
                        updatePlayPauseButtons(false);
						// Cancel blinking
						if ((mBlinkTimeTask != null) && (mTimeCurrent != null)) {
							mBlinkTimeTask.stop();
							mTimeCurrent.setVisibility(View.VISIBLE);
						}
						// Clear the track title
						if ((mStatusText != null) && (!mStatusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

                    case Playing:
						// updatePlaybackUi refreshes the time and reschedules the one-second
						// progress task while the service reports playing.
						updatePlaybackUi();

						// Change the play button to a pause button
						updatePlayPauseButtons(true);

                        // Cancel blinking
						if ((mBlinkTimeTask != null) && (mTimeCurrent != null)) {
							mBlinkTimeTask.stop();
							mTimeCurrent.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Change the pause button to a play button
						updatePlayPauseButtons(false);
						// Start blinking the time
                        if (mBlinkTimeTask != null) {
                            mBlinkTimeTask.start();
                        }
						break;

					default:
						break;
				}

				// Update the adapter
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				if (mSeekBar != null) {
					// The position extra, in milliseconds, drives both the seek bar progress and
					// the formatted time; without a seek bar only the time text changes.
					int millis = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(millis);
					setTimeText(TimeFormatter.format(millis));
				}
				else {
					int millis = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(millis));
				}
			}
            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string; otherwise, with the service
                // stopped and a title other than no_track on screen, the title is blanked instead
                // of showing the new text.
                if ( (text == null) || (text.length() == 0) ){
                    text = getString(R.string.no_track);
                }
                else if ((mAudioService != null) && (mAudioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((mStatusText != null)
                        && (!mStatusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
            // Get the action
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager service; the playlist itself is fetched through
     * the manager's static getLastPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean wasPlaying;
            PlaylistStatus status;
            Playlist loadedPlaylist;
            Playlist newPlaylist;

            // Get the action
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is it the playlist we expect?
                wasPlaying = false;
                // wasPlaying is true when the service has no playlist yet or is playing one that
                // isSameAs ours; for example, with an empty service it is true, so the new list
                // gets handed over below.
                if ((mAudioService != null)
                        && ((mAudioService.getPlaylist() == null)
                        || (mAudioService.getPlaylist().isSameAs(mPlaylist)))) {
                    wasPlaying = true;
                }
                // Get the old playlist settings...
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Get the new playlist and apply the old playlist settings
                loadedPlaylist = Radio71305_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    newPlaylist = loadedPlaylist;
                    mPlaylist = newPlaylist;
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;
                    // Restore the repeat mode and other settings in the service in case the service has been restarted
                    updateService(newPlaylist);
                    refreshPlaylistAdapter();
                    // Writes the list back to the manager's file with the shuffle and repeat
                    // values just applied.
                    savePlaylist();
                    // If the playlist was playing, restart it using the new playlist
                    if (wasPlaying) {
                        // mAudioService is non-null here because wasPlaying can only be true when
                        // it was non-null.
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }
                    // Update the buttons and track title
                    updatePlaybackUi();
                    // Play/pause button and spinner
                    if ((mAudioService != null) && isPlaylistPlaying()) {
                        if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
                            // Start blinking the time
                            if (mBlinkTimeTask != null) {
                                mBlinkTimeTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not supply a saved playlist, it is rebuilt by expansion
                // from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is it the playlist we expect?
                wasPlaying = false;
                if ((mAudioService != null)
                        && ((mAudioService.getPlaylist() == null)
                        || (mAudioService.getPlaylist().isSameAs(mPlaylist)))) {
                    wasPlaying = true;
                }
                // Get the old playlist settings...
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // ...get the new playlist and apply the old playlist settings
                loadedPlaylist = Radio71305_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    newPlaylist = loadedPlaylist;
                    mPlaylist = newPlaylist;
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;
                    // Restore the repeat mode and other settings in the service in case the service has been restarted
                    updateService(newPlaylist);
                    // Unlike the loaded branch, nothing is saved here; expandPlaylist asks the
                    // manager to save after expanding.
                    refreshPlaylistAdapter();
                    // If the playlist was playing, restart it using the new playlist
                    if (wasPlaying) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }
                }
                // Update the menu actions
                hideRefreshAction();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING collapses
                    // the spinner, any other status is ignored.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Reconciles the cache service's per-track records with the files on storage and with what the
     * audio service is playing, on a background thread; the activity field must be assigned before
     * execute because doInBackground reads it immediately.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio71305 activity;
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true whenever any cache record is changed, which tells onPostExecute to
            // redraw the list.
            boolean result = false;

            Playlist playlist = activity.mPlaylist;
            if ( (playlist != null) && (activity.mAudioCacheService != null) ) {

                // Storage readability decides whether downloaded files may count as present;
                // connectivity decides whether queued downloads are restarted.
                boolean allowCache = NetworkState.isStorageReadable();
                boolean allowDownload = NetworkState.isConnected();

                if (activity.mAudioService != null) {
                    // Determine if the current playlist is the one playing in the service
                    boolean isCurrentPlaylist = activity.mPlaylist.isSameAs(
                                    activity.mAudioService.getPlaylist());
                    AudioItem playlistTrackItem = (isCurrentPlaylist ?
                                                        activity.mAudioService.getCurrentItem() :
                                                        AudioItem.empty());
                    int i;
                    int n = activity.mPlaylist.size();
                    // The loop stops at the first check after cancel, leaving later tracks
                    // unsynced.
                    for (i = 0; ((i < n) && !(isCancelled())); i++) {
                        AudioItem trackItem = activity.mPlaylist.getItem(i);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            boolean isPlaylistTrack = trackItem.isSameAs(playlistTrackItem);
                            // Only tracks the cache service knows as downloaded get their file
                            // state reconciled.
                            if (activity.mAudioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getCacheItem(fromUri);
                                // Update the status of all downloads in the playlist being synced
                                if (cacheItem.downloaded) {
                                    // A record flagged downloaded is cleared when storage is
                                    // unreadable or its file is missing; for example, a deleted
                                    // file turns the flag false and result true.
                                    if (!allowCache || (!activity.isFileLoaded(cacheItem.fileName))) {
                                        activity.mAudioCacheService.setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && (activity.isFileLoaded(cacheItem.fileName))) {
                                        activity.mAudioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else {
                                        activity.mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState originalStatus = cacheItem.state;
                                // Restart any queued downloads if they are supposed to be downloading
                                if (allowDownload && (originalStatus == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isDownloadable()
                                            && (!(trackItem.type.isLiveStream()))) {
                                        activity.mAudioCacheService.downloadFile(trackItem.uri);
                                    }
                                }
                                // Unless the item playing in the service is the item being synced, then stop any playing or streaming items
                                else {
                                    if ((originalStatus == CacheItem.CacheState.PLAYING)
                                            || (originalStatus == CacheItem.CacheState.STREAMING)) {
                                        if ((!isCurrentPlaylist) || (!isPlaylistTrack)) {
                                            activity.mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // Update play/pause button and spinner
                            if (isCurrentPlaylist && isPlaylistTrack) {
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.mAudioService.isPaused()) {
                                    activity.mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file reconciliation runs; no status is
                    // stopped or set from playback.
                    int i;
                    int n = activity.mPlaylist.size();
                    for (i = 0; ((i < n) && !(isCancelled())); i++) {
                        AudioItem trackItem = activity.mPlaylist.getItem(i);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            if (activity.mAudioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getCacheItem(fromUri);
                                // Update the status of all downloads in the playlist being synced
                                if (cacheItem.downloaded) {
                                    // Same test as the first branch written in negated form: the
                                    // flag is cleared unless storage is readable and the file
                                    // exists.
                                    if (!(allowCache && (activity.isFileLoaded(cacheItem.fileName)))) {
                                        activity.mAudioCacheService.setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && (activity.isFileLoaded(cacheItem.fileName))) {
                                        // Mark as downloaded
                                        activity.mAudioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else {
                                        // Mark the file as not downloaded
                                        activity.mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.mPlaylist != null) {
                if (activity.mAudioCacheService != null) {
                }
            }

            return result;
        }
        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task skips the redraw; the cast is valid because doInBackground returns
            // a boxed boolean.
            if (!(isCancelled())) {
                boolean buildFileList = (Boolean)result;
                if (buildFileList) {
                    if (activity.mRecyclerView != null) {
                        RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        @Override
        protected final void onCancelled()
        {
        }
    }

    // *** EVENT HANDLERS ***
    @Override
    public final void onTrackClick(int trackIndex)
    {
        // If a track was clicked, play it
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio71305");
        }
    }

    /**
     * The menu item's group id encodes the action and its item id carries the track index, which
     * onContextItemSelected decodes; for example, sharing track 5 adds group 4 with id 5.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if ( (mPlaylist != null) && (mPlaylist.isValidIndex(trackIndex)) ) {
            final int cancel = 0;
            AudioItem item = mPlaylist.getItem(trackIndex);
            // A null item gets a generic header and no track info entry, while the ringtone,
            // notification, alarm and share entries are still added when enabled.
            if (item == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            else {
                // Store the track index as the ID of the track info menu item
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, cancel, R.string.audio_context_menu_track_info);
            }
            // The ringtone entry needs both the preference and a phone radio, because
            // setAudioAsRingtone refuses the ringtone type on devices without one.
            if ((mRingtoneEnabled) && (hasPhoneRadio())) {
                menu.add(1, trackIndex, cancel, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationEnabled) {
                menu.add(2, trackIndex, cancel, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmEnabled) {
                menu.add(3, trackIndex, cancel, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareEnabled) {
                menu.add(4, trackIndex, cancel, R.string.audio_context_menu_share);
            }
        }
    }

    // *** PRIVATE METHODS ***
    private void refreshPlaylistAdapter()
    {
        // Creates the adapter on first use and otherwise swaps in the current playlist, restores
        // the saved scroll position, and then starts the auto-play or first track when requested.
        boolean playlistIsPlaying;

        // Before onCreate has found the recycler there is nothing to fill.
        if (mRecyclerView == null) {
            return;
        }

        // Create the adapter if it is not already created
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(
                    new TrackListAdapter(
                            this,
                            this,
                            this,
                            mPlaylist,
                            R.layout.audio_list_row_radio71305));
        }
        // Otherwise get the existing adapter and update the list
        else {
            TrackListAdapter adapter = (TrackListAdapter)mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        // Set the position
        restoreScrollPosition();

        // Start or change the playlist
		if ((mPlaylist != null) && (mAudioService != null)) {
            // The requested track starts only when the service is stopped, or paused on another
            // playlist; for example, with mAutoPlayTrack 2 and another playlist actively playing,
            // nothing starts, yet both requests are still cleared so they never fire later.
            if (mAutoPlayTrack >= 0) {
                playlistIsPlaying = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if ((mAudioService.isStopped())
                        || ((mAudioService.isPaused()) && (!playlistIsPlaying))) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
                mExpandPending = false;
            }
            else if (mExpandPending) {
                playlistIsPlaying = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if ((mAudioService.isStopped())
                        || ((mAudioService.isPaused()) && (!playlistIsPlaying))) {
                    playTrack(0);
                }
                mExpandPending = false;
            }
		}
	}

    /**
     * Step after write-settings permission: stores the pending request, then obtains storage write
     * permission if needed, and finally maps type 1, 2 or 3 to the RingtoneManager constant; the
     * type doubles as the permission request code so onRequestPermissionsResult can tell the three
     * apart.
     */
    private void startSetAudioWithPermission(int ringtoneType, int trackIndex)
    {
        // Set the pending task values
        mPendingRequestType = ringtoneType;
        mPendingRequestTrack = trackIndex;
        // Request permission if not previously granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining, the dialog comes first and the permission
            // request follows only on OK; No and cancel forget the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                                    getString(R.string.file_save_permission_request),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // Yes
                                                    ActivityCompat.requestPermissions(Radio71305.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingRequestType);
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    // No
                                                    // Reset the pending task values
                                                    mPendingRequestType = -1;
                                                    mPendingRequestTrack = -1;
                                                    break;
                                                default:
                                                    // Cancel
                                                    // Reset the pending task values
                                                    mPendingRequestType = -1;
                                                    mPendingRequestTrack = -1;
                                                    break;
                                            }
                                        }
                                    },
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Reset the pending task values
                                            mPendingRequestType = -1;
                                            mPendingRequestTrack = -1;
                                        }
                                    });
            }
            // Request permission if not previously denied
            else {
                // Request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            // Set the audio as the desired ringtone type
            switch (ringtoneType) {
                case 1:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset the pending task values
            mPendingRequestType = -1;
            mPendingRequestTrack = -1;
        }
    }

    /**
     * Builds share text for one item: the title with any album, artist and year in parentheses,
     * followed by the uri for remote items; without a title the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String broadcastItemText = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle == null) || (trackTitle.length() == 0)) {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    broadcastItemText = item.uri;
                }
            }
            else {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean isAlbum = ((album != null) && (album.length() > 0));
                boolean isArtist = ((artist != null) && (artist.length() > 0));
                boolean isYear = ((year != null) && (year.length() > 0));
                // Empty parts are skipped and commas join the rest; for example, title "Song", no
                // album, artist "Band", year "1999" gives "Song (Band, 1999)", and with none of
                // the three the title stays bare.
                if ((isAlbum) || (isArtist) || (isYear)) {
                    title += " (";
                    if (isAlbum) {
                        title += album;
                        if (isArtist) {
                            title += ", " + artist;
                        }
                        if (isYear) {
                            title += ", " + year;
                        }
                    }
                    else if (isArtist) {
                        title += artist;
                        if (isYear) {
                            title += ", " + year;
                        }
                    }
                    else if (isYear) {
                        title += year;
                    }
                    title += ")";
                }
                broadcastItemText = title;
                // Only the titled path appends the uri for remote items; the untitled path already
                // used the uri as the whole text.
                if (item.isRemote()) {
                    if (broadcastItemText.length() > 0) {
                        broadcastItemText += " ";
                    }
                    broadcastItemText += item.uri;
                }
            }
        }
        // A non-empty text is wrapped in listening_to; a null item, or one with neither title nor
        // uri, gives an empty string.
        broadcastItemText = (broadcastItemText.length() > 0) ? getString(R.string.listening_to, broadcastItemText) : "";
        return broadcastItemText;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards; the result arrives later as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        // Create an intent to expand the playlist
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71305_PlaylistManager.class);
        // Save the playlist settings so they can be applied when playlist is loaded from disk
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio71305.this);
        builder.name = "Radio71305/radio_playlist_52";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio71305_PlaylistManager.setLastPlaylist(builder.build());
        // Tell the playlist manager which files to load
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71305_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71305_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71305_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71305_track_types);
        // Tell the playlist manager where to save the file
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71305_playlist.json");
        // Tell the playlist manager to save the playlist once it has been created
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Expand the list
        startService(intent);
        // Turn on the refresh action to indicate that the playlist is expanding
        showRefreshAction();
    }

    /**
     * Makes trackIndex current in our playlist and asks the service to play it, binding first if
     * needed; without an adapter or a bound service nothing is sent.
     */
    private void playTrack(int trackIndex)
    {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }
        // The item is looked up through the adapter, so playback needs refreshPlaylistAdapter to
        // have created one.
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        AudioItem trackItem = (adapter == null) ? null : (AudioItem) ((TrackListAdapter)adapter).getItem(trackIndex);
        if ((trackItem != null) && (mAudioService != null)) {
            // Set the service playlist to the activity playlist
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.playerType = 3;
            mAudioService.setAutoStart(false);
            // Start the playback service
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forget the title view so the title is shown again
            mTrackTitle = null;
            // If not yet bound, bind now; onServiceConnected then runs updatePlaybackUi, so it is
            // only called directly when already bound.
            if (!mServiceBound) {
                mBindRequested = true;
                bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Gives the service a replacement playlist while keeping its place: when the service's
     * playlist differs from mPlaylist but describes the same list, the current index is carried
     * into the new one, and the service's playback state is copied across.
     */
    private void updateService(Playlist playlist)
    {
        if ((mAudioService != null) && (playlist != null)) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(mPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // The service is playing some other playlist, so it is left alone and is
                        // not given the new one.
                        return;
                    }
                    // Find the track being played in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem()))) {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index still -1 after both searches fails isValidIndex, so the new
                    // playlist keeps whatever current index it had.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = mAudioService.getState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.playerType = 3;
        }
    }

    /**
     * A null or empty file name or an unbound cache service counts as not loaded; otherwise the
     * cache service's path for the name is checked on disk.
     */
    private boolean isFileLoaded(String fileName)
    {
        return (mAudioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(mAudioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Applies the repeat mode to the service and our playlist, stores its name under "REPEAT_MODE"
     * in getPrefs, and shows the popup text when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String popupText)
    {
        // Set the repeat mode
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        // Save the updated mode
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        // Show the mode
        if ((popupText != null) && (popupText.length() > 0)) {
            showToast(popupText);
        }
    }

    private void showToast(String text)
    {
        // A null or empty message shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(text);
                mToast.show();
            }
        }
    }

    /**
     * Below API 23 no runtime check applies, so writing system settings is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step for setting audio when system settings cannot be written: stores the pending
     * request and offers the system write-settings screen, which returns to onActivityResult with
     * request code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        mPendingRequestType = ringtoneType;
        mPendingRequestTrack = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes - go to system permissions settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri must name this app so the settings screen opens
                                // its entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No - reset the pending task values
                                mPendingRequestType = -1;
                                mPendingRequestTrack = -1;
                                break;
                            default:
                                // Cancel - reset the pending task values
                                mPendingRequestType = -1;
                                mPendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset the pending task values
                        mPendingRequestType = -1;
                        mPendingRequestTrack = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing through back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores mPlaylist in the manager's static slot before starting the SAVE action, so the
     * manager saves this list to the JSON file.
     */
    private void savePlaylist()
    {
        // Save the new playlist
        Intent intent = new Intent("com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.action.SAVE", null, this, Radio71305_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71305_playlist.json");
        Radio71305_PlaylistManager.setLastPlaylist(mPlaylist);
        startService(intent);
    }

    // Shows the text as the track title and remembers it as the status text
    private void setTrackTitle(String text)
    {
        // The text is recorded even when the view is missing, so onSaveInstanceState can restore
        // it later.
        mStatusText = text;
        if (mTrackTitle == null) {
            mTrackTitle = findViewById(R.id.track_title);
        }
        if (mTrackTitle != null) {
            mTrackTitle.setText(text);
        }
    }

    private void setTimeText(String timeText)
    {
        // Lazily re-found because onStop and playTrack may have cleared cached views.
        if (mTimeCurrent == null) {
            mTimeCurrent = findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(timeText);
        }
    }

    /**
     * ringtoneType here is a RingtoneManager constant; checks run in order: storage mounted,
     * playlist present, valid index, non-null item, not a live stream, and a phone radio for the
     * ringtone type; each failure shows its own toast, and success starts SetRingtoneService with
     * the item, folder and type.
     */
    private void setAudioAsRingtone(int trackIndex, int ringtoneType)
    {
        boolean externalStorageMounted = isExternalStorageMounted();
        if (externalStorageMounted) {
            if (mPlaylist != null) {
                AudioItem item = null;
                if (mPlaylist.isValidIndex(trackIndex)) {
                    item = mPlaylist.getItem(trackIndex);
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            // Show an error message
                            Toast.makeText(Radio71305.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        } else if ((!(hasPhoneRadio())) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // Show an error message
                            Toast.makeText(Radio71305.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Set the audio as the specified ringtone
                            Intent intent = new Intent(Radio71305.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                            intent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        // Show an error message
                        Toast.makeText(Radio71305.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Show an error message
                    Toast.makeText(Radio71305.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Show an error message
                Toast.makeText(Radio71305.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Show an error message
            Toast.makeText(Radio71305.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value; callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int rid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(rid);
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from the getPreferences file
     * that holds the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from the stored "PLAYLIST_MODE" name first, then from our playlist,
     * then from the service, and finally defaults to SEQUENTIAL; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                result = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (result == null) {
            if (mPlaylist != null) {
                result = mPlaylist.shuffleMode;
            }
            else if (mAudioService != null) {
                result = mAudioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Scrolls to the "listIndex" value saved by saveScrollPosition, or to row 0 when none is
     * stored.
     */
    private void restoreScrollPosition()
    {
        int listIndex = 0;
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (mLayoutManager != null) {
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the top row is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (mPlaylist != null) {
                        // The playlist's playback state must be non-null here because its name is
                        // stored.
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the mode on both our playlist and the service's playlist object, which can be different
     * instances, then persists it under "PLAYLIST_MODE" for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String popupText)
    {
        // Set the playlist mode
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
        }
        Playlist playlist = null;
        if (mAudioService != null) {
            playlist = mAudioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // Save the updated mode
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Show the mode
        if ((popupText != null) && (popupText.length() > 0)) {
            showToast(popupText);
        }
    }

    private boolean isPlaylistPlaying()
    {
        // Returns true if the playlist provided by the activity is the same as the playlist being played by the service
        return ((mAudioService != null) && (mPlaylist != null) && (mPlaylist.isSameAs(mAudioService.getPlaylist())));
    }

    /**
     * Returns false for a null uri and for the uri of the last failed fetch; for example, with
     * mLastBad7Html "x", url "x" gives false and url "y" gives true.
     */
    private boolean isNotLastBadHtml(String url)
    {
        return ( (url != null) && (!url.equals(mLastBad7Html)) );
    }

    /**
     * The pause button is shown only when the player is active and our playlist is the one in the
     * service; in every other case the play button is shown, so exactly one of the two is visible
     * when both exist.
     */
    private void updatePlayPauseButtons(boolean playerIsActive)
    {
        boolean isTrackPlaying = false;
        // Test play controls
        if ((playerIsActive) && (isPlaylistPlaying())) {
                isTrackPlaying = true;
        }
        // Set the play button visibility
        if (mPlay == null) {
            mPlay = findViewById(R.id.play);
        }
        if (mPlay != null) {
            if (isTrackPlaying) {
                mPlay.setVisibility(View.GONE);
            }
            else {
                mPlay.setVisibility(View.VISIBLE);
            }
        }
        // Set the pause button visibility
        if (mPause == null) {
            mPause = findViewById(R.id.pause);
        }
        if (mPause != null) {
            if (isTrackPlaying) {
                mPause.setVisibility(View.VISIBLE);
            }
            else {
                mPause.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasPhoneRadio()
    {
        // A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE means
        // none.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted()
    {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * Expands the refresh item as a progress indicator when it exists; otherwise it sets
     * mProgressActive so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction()
    {
        boolean startProgress = true;
        if (mRefreshAction != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshAction);
            startProgress = false;
        }
        mProgressActive = startProgress;
    }

    private void hideRefreshAction() {
        // Remove the progress action button
        if (mRefreshAction != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshAction);
        }
        mProgressActive = false;
    }

    /**
     * Refreshes the title, time and buttons from the service, but only when the service is playing
     * our playlist.
     */
    private void updatePlaybackUi()
    {
        final String emptyTimeText = "0:00";

        if ((mAudioService != null) && (isPlaylistPlaying())) {
            if (mAudioService.hasTrack()) {
                // The title is re-read only when the view is not cached, which playTrack arranges
                // by clearing it.
                if (mTrackTitle == null) {
                    setTrackTitle(mAudioService.getNowPlayingText());
                }
                int millis = mAudioService.getPosition();
                // A position of -1 shows "0:00".
                setTimeText( (millis != -1) ? TimeFormatter.format(millis) : emptyTimeText );
                if (mAudioService.isPlaying()) {
                    if (mTimeCurrent != null) {
                        // Removing before posting keeps at most one pending progress tick on this
                        // view.
                        mTimeCurrent.removeCallbacks(mProgressTask);
                        mTimeCurrent.postDelayed(mProgressTask, 1000);    // Call after 1 second
                    }
                }
            }
            else {
                setTimeText(emptyTimeText);
            }
            // Toggle the play/pause buttons
            updatePlayPauseButtons(mAudioService.isPlaying());
        }
    }

    /**
     * On connection, takes the service out of the binder, refreshes the controls, and reconciles
     * playlists: an empty service gets ours, a service already playing ours becomes the owner of
     * the shared instance, and a service playing something else is left alone.
     */
    private ServiceConnection mAudioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service
            ServiceBinder binder = (ServiceBinder) service;
            mAudioService = (AudioService) (binder.serviceRef.get());
            mServiceBound = true;
            // Show the play button and total time
            updatePlaybackUi();
            // Blink the time if the track is paused
            if ((mAudioService != null) && (isPlaylistPlaying())) {
                if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
                    if (mBlinkTimeTask != null) {
                        mBlinkTimeTask.start();
                    }
                }
            }
            // If the playlist exists, make sure the service is playing it
            if ((mPlaylist != null) && (mAudioService != null)) {
                Playlist newPlaylist = mAudioService.getPlaylist();
                if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                    // If the playing playlist is empty, load the activity playlist
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 3;
                    mAudioService.setAutoStart(false);
                }
                else if (mPlaylist.isSameAs(newPlaylist)) {
                    // If the playlist being played is the same as ours, update our reference to the one being played
                    mPlaylist = newPlaylist;
                    mAudioService.playerType = 3;
                    mAudioService.setAutoStart(false);
                    // Update the adapter
                    TrackListAdapter adapter = (TrackListAdapter) mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // Otherwise, do nothing - it is not our playlist
                //
                // Play the track requested by the intent
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mExpandPending = false;
                }
                // Play the first track if requested
                else if (mExpandPending) {
                    playTrack(0);
                    mExpandPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            mServiceBound = false;
        }
    };

    /**
     * Keeps the audio cache service reference; on connect it selects "audio_cache.dat" and only
     * then requests a merge with the activity's own cache file.
     */
    private ServiceConnection mCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            mAudioCacheService = (AudioCacheService) (binder.serviceRef.get());
            mAudioCacheBound = true;
            // Connect the cache system using the appropriate file
            mAudioCacheService.setCurrentFile("audio_cache.dat");
            mAudioCacheService.requestMergeAndDelete("Radio71305_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            mAudioCacheBound = false;
            // A lost cache service also clears the connect task reference.
            mConnectTask = null;
        }
    };

	/**
	 * Updates the seek bar and time from the service position, and posts itself again after one
	 * second while the service is playing, so the ticks stop when playback stops.
	 */
	private Runnable mProgressTask = new Runnable() {
		@Override
		public void run()
		{
			if (mAudioService != null) {
				if (mSeekBar != null) {
					int millis = mAudioService.getPosition();
					// -1 means no position; the seek bar still gets -1 while the time shows
					// "0:00".
					if (millis != -1) {
						mSeekBar.setProgress(millis);
						setTimeText(TimeFormatter.format(millis));
					}
					else {
						mSeekBar.setProgress(millis);
						setTimeText("0:00");
					}

					if (mAudioService.isPlaying()) {
						mSeekBar.postDelayed(mProgressTask, 1000);    // Call this again in a second
					}
				}
				else {
					int millis = mAudioService.getPosition();
					if (millis != -1) {
						setTimeText(TimeFormatter.format(millis));
					}
					else {
						setTimeText("0:00");
					}

					if (mAudioService.isPlaying()) {
						mTimeCurrent.postDelayed(mProgressTask, 1000);    // Call this again in a second
					}
				}
			}
		}
	};

    /**
     * BlinkTimer runs this toggle repeatedly while started; callers that stop it force the time
     * view back to VISIBLE because it may stop on the invisible phase.
     */
    private BlinkTimer mBlinkTimeTask = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (mTimeCurrent != null) {
                        mTimeCurrent.setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        mBlinkVisible = !mBlinkVisible;
                    }
                }
            });

    /**
     * Created when the activity is constructed, on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    // *** OVERRIDDEN METHODS ***
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons: play, pause and stop go to the service as intents; previous and
     * next go to the service when it is playing our list and otherwise only move our local
     * position; the shuffle and repeat indicators cycle modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play the current track
                if (mAudioService != null) {
                    // Set the service playlist to the activity playlist
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 3;
                    // Play the first track or the last track played
                    Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    // Playback resumes at the playlist's current index, or at 0 without a
                    // playlist.
                    int trackIndex = (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71305");
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    // Tell the service to pause
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    // Tell the service to stop
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing another playlist, only our list's index moves and
                // the rows are redrawn, so nothing audible changes.
                if (isPlaylistPlaying()) {
                    // Tell the service to go to the previous track
                    startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
                } else {
                    if (mPlaylist != null) {
                        // Set the playlist position
                        mPlaylist.previous();
                        // Update the adapter
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Show an error message
                        Toast.makeText(Radio71305.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    // Tell the service to go to the next track
                    startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                } else {
                    if (mPlaylist != null) {
                        // Set the playlist position
                        mPlaylist.next(Playlist.AdvanceMode.MANUAL);
                        // Update the adapter
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Show an error message
                        Toast.makeText(Radio71305.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Show "Shuffle" or "Not shuffled" popup when shuffle button is pressed
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows the
                // matching popup.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Save the new playlist changes
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            // Show "Repeat" or "Not repeated" popup when repeat button is pressed
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, and each press moves one step
                // through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = ((mPlaylist != null) && (mPlaylist.repeatMode != null)) ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Decodes a context menu choice: the item id is the track index and the group id picks the
     * action, with groups 1 to 4 and 6 matching onCreateTrackContextMenu and groups 11 to 19
     * handled in the nested switch; an id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem = null;
        Intent intent = null;
        boolean startCacheService;

        boolean result = true;

        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // Ringtone
                    // The flag is checked again here, so a disabled action does nothing even if
                    // chosen.
                    if (!mRingtoneEnabled) break;
                    // Write-settings permission is secured first, and the storage permission step
                    // follows in startSetAudioWithPermission or after onActivityResult.
                    if (canWriteSettings()) {
                        startSetAudioWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2: // Notification
                    if (!mNotificationEnabled) break;
                    if (canWriteSettings()) {
                        startSetAudioWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3: // Alarm
                    if (!mAlarmEnabled) break;
                    if (canWriteSettings()) {
                        startSetAudioWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (!mShareEnabled) break;
                    // An item whose share text comes out empty is shared as listening_to with the
                    // app name instead.
                    String nowPlaying = null;
                    if (mPlaylist != null) {
                        AudioItem contextItem = mPlaylist.getItem(itemId);
                        if (contextItem != null) {
                            nowPlaying = buildNowPlayingText(contextItem);
                            if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            // Show an error message
                            Toast.makeText(Radio71305.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Show an error message
                        Toast.makeText(Radio71305.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                case 6: // Track info
                    if (mPlaylist != null) {
                        AudioItem contextItem = mPlaylist.getItem(itemId);
                        if (contextItem != null) {
                            // Remembers the item and shows progress dialog 3, whose
                            // onPrepareDialog starts the fetch.
                            mGettingTrackInfo = contextItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Queue downloads the track with an auto-play PendingIntent for the audio
                        // service, which carries the track index, player type, playlist id,
                        // manager prefix, title and a nested PendingIntent that reloads the
                        // playlist file; it applies only to downloadable, non-live items.
                        case 11:    // Queue
                            startCacheService = false;
                            if (mPlaylist != null) {
                                audioItem = mPlaylist.getItem(itemId);
                                if (audioItem != null) {
                                    if (audioItem.isDownloadable()) {
                                        if (!(audioItem.type.isLiveStream())) {
                                            startCacheService = true;
                                        }
                                    }
                                }
                            }
                            if (startCacheService) {
                                // Separate request codes keep the two PendingIntents distinct,
                                // since PendingIntents whose intents differ only in extras would
                                // otherwise be matched as the same one.
                                int uniqueId = RequestCodes.next();
                                PendingIntent pendingIntent = null;
                                Playlist playlist = mPlaylist;
                                String trackTitle = audioItem.title;
                                //
                                Intent playAudioIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY", null, this, AudioService.class);
                                playAudioIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                                playAudioIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playAudioIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", playlist.id);
                                }
                                playAudioIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX", Radio71305_PlaylistManager.getActionPrefix());
                                if ( (trackTitle != null) && (!trackTitle.isEmpty()) ) {
                                    playAudioIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", trackTitle);
                                }
                                Intent loadPlaylistIntent = Radio71305_PlaylistManager.createLoadIntent(this, "Radio71305_playlist.json");
                                playAudioIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                                pendingIntent = PendingIntent.getService(this, uniqueId, playAudioIntent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service bound it is called directly;
                                    // otherwise the DOWNLOAD action is started with the uri,
                                    // auto-play flag and PendingIntent as extras.
                                    if (mAudioCacheService != null) {
                                        mAudioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio71305");
                                } else {
                                    // Show an error message
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        // Plain download with auto-play off, under the same downloadable and
                        // non-live rules as queueing.
                        case 12:    // Download
                            startCacheService = false;
                            if (mPlaylist != null) {
                                audioItem = mPlaylist.getItem(itemId);
                                if (audioItem != null) {
                                    if (audioItem.isDownloadable()) {
                                        if (!(audioItem.type.isLiveStream())) {
                                            startCacheService = true;
                                        }
                                    }
                                }
                            }
                            if (startCacheService) {
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.downloadFile(audioItem.uri);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                            break;
                        case 13:    // Cancel download
                            // Cancelling needs the bound cache service; without it the choice does
                            // nothing.
                            if ((mPlaylist != null) && (mAudioCacheService != null)) {
                                audioItem = mPlaylist.getItem(itemId);
                                if (audioItem != null) {
                                    mAudioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        // Play and stream both start the chosen track through playTrack, which
                        // lets the service decide how it is played.
                        case 14:    // Play
                        case 15:    // Stream
                            // Play the track tapped
                            playTrack(itemId);
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio71305");
                            break;
                        // Pause and stop act only when the chosen track is the current one in our
                        // playlist and the service is playing that playlist.
                        case 16:    // Pause
                            if (mAudioService != null) {
                                boolean isPlayingPlaylist = ((mPlaylist != null) && (mPlaylist.isSameAs(mAudioService.getPlaylist())));
                                if ((isPlayingPlaylist)
                                        && (mPlaylist.isCurrentIndex(itemId))) {
                                    mAudioService.playerType = 3;
                                    mAudioService.setAutoStart(false);
                                    // Tell the service to pause
                                    intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        case 17:    // Stop
                            if (mAudioService != null) {
                                boolean isPlayingPlaylist = ((mPlaylist != null) && (mPlaylist.isSameAs(mAudioService.getPlaylist())));
                                if ((isPlayingPlaylist)
                                        && (mPlaylist.isCurrentIndex(itemId))) {
                                    mAudioService.playerType = 3;
                                    mAudioService.setAutoStart(false);
                                    // Tell the service to stop
                                    intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        // If the track is current in the service it is stopped and its saved
                        // progress zeroed; otherwise only the progress is zeroed, which needs the
                        // cache service; for example, a finished non-current track restarts from 0
                        // next time, and the list is redrawn after either reset.
                        case 18:    // Stop and reset
                            if ((mAudioService != null) && (mPlaylist != null)) {
                                boolean progressReset = false;
                                // If the track stopped is currently playing
                                if ( (mPlaylist.isSameAs(mAudioService.getPlaylist())) && (mPlaylist.isCurrentIndex(itemId)) ){
                                    mAudioService.playerType = 3;
                                    mAudioService.setAutoStart(false);
                                    mAudioService.stopPlayback();
                                    if (mAudioCacheService != null) {
                                        String uri = mPlaylist.getUri(itemId);
                                        mAudioCacheService.setProgress(uri, 0);
                                    }
                                    progressReset = true;
                                }
                                else if (mAudioCacheService != null) {
                                    String uri = mPlaylist.getUri(itemId);
                                    mAudioCacheService.setProgress(uri, 0);
                                    progressReset = true;
                                }
                                if (progressReset) {
                                    // Update the adapter
                                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:    // Delete
                            if (mPlaylist != null) {
                                audioItem = mPlaylist.getItem(itemId);
                                if (audioItem != null) {
                                    if (mAudioCacheService != null) {
                                        // Deletion goes straight to the bound cache service, or
                                        // through a DELETE action intent when it is not bound.
                                        mAudioCacheService.deleteFile(audioItem.uri);
                                    }
                                    else {
                                        intent = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        default:
                            result = super.onContextItemSelected(item);
                            break;
                    }
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets up views and state, then the playlist: an expandable list is loaded through the
     * manager, a fixed list is built from the resource arrays, and if the manager is still busy
     * from an earlier instance no new request is made.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Save some system resources by reusing the local broadcast manager
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle( R.string.Radio71305_activity_title);

        // Show the audio control layout
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root's own id in place instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Views are looked up once here and given this activity as click listener.
        if (mPlay == null) {
            mPlay = findViewById(R.id.play);
        }
        if (mPlay != null) {
            mPlay.setOnClickListener(this);
        }
        if (mPause == null) {
            mPause = findViewById(R.id.pause);
        }
        if (mPause != null) {
            mPause.setOnClickListener(this);
        }
        if (mStop == null) {
            mStop = findViewById(R.id.stop);
        }
        if (mStop != null) {
            mStop.setOnClickListener(this);
        }

        // Get the recycler
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        mRecyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Set the theme
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // Restore the saved state
        boolean startProgressWhenActionReady = false;
        // The restored values mirror the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore track info dialog state
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running before recreation is signalled by a saved item.
            startProgressWhenActionReady = (mGettingTrackInfo != null);
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) setTrackTitle(mStatusText);
            mProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	        }
        else {
            startProgressWhenActionReady = false;
        }
        // Check the intent
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh launch, so recreating the activity
            // after rotation does not start the track again.
            mAutoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        mExpandPending = false;
        // Start the playlist
        if (!(Radio71305_PlaylistManager.isLoading(this))) {
            // Set the playlist type
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Radio71305_track_types, R.array.Radio71305_track_files);
            //
            if (mPlaylistIsExpandable) {
                mNeedRefresh = true;
                // Load the playlist from file and expand it if needed
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (mShowingTrackInfo ||
                        (startProgressWhenActionReady)) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Create the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio71305.this);
                builder.name = "Radio71305/radio_playlist_52";
                // The fixed playlist is built from four parallel resource arrays and gets the same
                // settings as the expand template.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio71305_track_files, R.array.Radio71305_track_titles, R.array.Radio71305_track_descriptions, R.array.Radio71305_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                mPlaylist = trackBuilder.build();
                // Show the new playlist
                refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh launch recomputes expandability here; a restored state already carries
            // it.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Radio71305_track_types, R.array.Radio71305_track_files);
                mNeedRefresh = mPlaylistIsExpandable;
            }
            // Show the progress action while the playlist is being expanded
            if (Radio71305_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make volume keys control the playback stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(Radio71305.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the initial rotation
        Display display = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        if (display != null) {
            mLastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the theme's primary color until a toolbar swatch arrives.
        int toolbarIndicatorColor = -1;
        applyThemeColor(toolbarIndicatorColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio71305_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Pins the share action with its icon or removes it, and keeps the refresh item only for
     * expandable playlists; a progress state recorded before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (mShowShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // mRefreshAction is only assigned here, so before the menu is created showRefreshAction
        // can only record the flag.
        if (mNeedRefresh) {
            mRefreshAction = menu.findItem(R.id.refresh);
            if (mProgressActive) {
                showRefreshAction();
            }
        }
        else {
            mRefreshAction = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the toolbar items; items left unhandled, including the shuffle choices, also go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                // With a track in the service, the share text is listening_to with the now-playing
                // text plus the uri of a remote item; for example, "Station" with uri "u" becomes
                // the listening_to text for "Station" followed by " u". Without one, the
                // playlist's current item is used.
                if ((mAudioService != null) && (mAudioService.hasTrack())) {
                    String name = mAudioService.getNowPlayingText();
                    if ((name != null) && (name.length() > 0) && (!(name.equals(getString(R.string.no_track)))) ) {
                        nowPlaying = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else {
                    if ( (mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1) ){
                        nowPlaying = buildNowPlayingText(mPlaylist.getCurrentItem());
                    }
                }
                // Empty text falls back to listening_to with the app name.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                //
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                //
                itemHandled = true;
                break;
            case R.id.refresh:
                // Save the scroll position
                saveScrollPosition();
                //
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71305");
                // Two Refresh events are logged: one labelled with this activity's name and one
                // without a label.
                Analytics.trackEvent("Radio", "Refresh", null);
                itemHandled = true;
                break;
            case R.id.goto_current_track:
                // Show an error message
                Toast.makeText(Radio71305.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            // The shuffle choices set the mode without a popup and leave itemHandled false.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they are passed to the superclass.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.stop:
                // Tell the service to stop
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                itemHandled = true;
                break;
        }
        //
        return (itemHandled || super.onOptionsItemSelected(item));
    }

    /**
     * Code 50 is the return from the write-settings screen: if permission is now granted and a
     * request is pending, the storage permission step continues; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((mPendingRequestType != -1) && (mPendingRequestTrack != -1)) {
                        startSetAudioWithPermission(mPendingRequestType, mPendingRequestTrack);
                    }
                }
                else {
                    // Reset the pending task values
                    mPendingRequestType = -1;
                    mPendingRequestTrack = -1;
                }
                break;
        }
        //
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the ringtone, notification and alarm requests from
     * startSetAudioWithPermission; the pending request is cleared afterwards whether permission
     * was granted, denied or the code was unknown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setAudioAsRingtone(mPendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setAudioAsRingtone(mPendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setAudioAsRingtone(mPendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the pending task values
        mPendingRequestType = -1;
        mPendingRequestTrack = -1;
    }

    /**
     * Builds dialog 2, the track info view kept in mTrackInfoView for onPrepareDialog, and dialog
     * 3, an indeterminate progress dialog shown during the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both clear the flag so the dialog is not brought
                                // back after recreation.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pDlg = new ProgressDialog(this);
                pDlg.setMessage(getString(R.string.getting_track_info));
                pDlg.setIndeterminate(true);
                // Allow cancelling the download
                pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next
                        // showDialog(3) builds it anew and onPrepareDialog starts a new fetch.
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mGettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pDlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the track info fields, and for dialog 3 the fetch for
     * mGettingTrackInfo is started here, so every showing of the progress dialog triggers a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Only filled when the flag is set and the view exists; each optional section
                // hides its heading, line and text when its value is null or empty.
                if ( (mShowingTrackInfo) && (mTrackInfoView != null) ) {
                    final TextView titleTextView = mTrackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // If the title is not available, show a placeholder text
                        titleTextView.setText( ((mTrackInfoTitle == null)||(mTrackInfoTitle.length() == 0)) ?
                                getString(R.string.track_has_no_title) :
                                mTrackInfoTitle
                        );
                    }
                    final View artistHeadingView = mTrackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = mTrackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = mTrackInfoView.findViewById(R.id.artist_text);
                    if ( (mTrackInfoArtist == null)||(mTrackInfoArtist.length() == 0) ) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(mTrackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    final View albumHeadingView = mTrackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = mTrackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = mTrackInfoView.findViewById(R.id.album_text);
                    if ( (mTrackInfoAlbum == null)||(mTrackInfoAlbum.length() == 0) ) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(mTrackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    final View yearHeadingView = mTrackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = mTrackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = mTrackInfoView.findViewById(R.id.year_text);
                    if ( (mTrackInfoYear == null)||(mTrackInfoYear.length() == 0) ) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(mTrackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    final View shoutcastHeadingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if ( (mTrackInfoShoutcast == null)||(mTrackInfoShoutcast.length() == 0) ) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(mTrackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    final View descriptionHeadingView = mTrackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = mTrackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = mTrackInfoView.findViewById(R.id.description_text);
                    if ( (mTrackInfoDescription == null)||(mTrackInfoDescription.length() == 0) ) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(mTrackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = mGettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Check if a new url has been tried since the last failure loading the item's Web page
                        if (!(isNotLastBadHtml(item.uri))) {
                            // Show a partial track info dialog
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        else {
                            mGettingTrackInfo = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final StreamInfo trackInfo) {
                                    // Save the last bad fetch to avoid continuing to try fetching it
                                    if ( (trackInfo == null) || (trackInfo == StreamInfo.empty()) ) {
                                        mLastBad7Html = item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            // Live streams use ShoutcastInfoTask; non-live items use AssetInfoTask
                            // for assets and StreamInfoTask otherwise.
                            mTrackInfoTask = new ShoutcastInfoTask(listener);
                            mTrackInfoTask.execute(new String[] { item.uri });
                        }
                    }
                    else {
                        mGettingTrackInfo = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final StreamInfo trackInfo) {
                                // Save the last bad fetch to avoid continuing to try fetching it
                                if ( (trackInfo == null) || (trackInfo == StreamInfo.empty()) ) {
                                    mLastBad7Html = item.uri;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            mTrackInfoTask = new AssetInfoTask(listener);
                            try {
                                String fileName = item.uri;
                                String folder = (mPlaylist != null) ? mPlaylist.folder : null;
                                String path = fileName;
                                // The playlist folder prefixes the asset name; for example, folder
                                // "radio" and file "a.mp3" open "radio/a.mp3", while a null or
                                // empty folder opens the file name alone.
                                if ((folder != null) && (!("".equals(folder)))) {
                                    path = folder + "/" + fileName;
                                }

                                ((AssetInfoTask)mTrackInfoTask).execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                mTrackInfoTask = null;
                                mGettingTrackInfo = null;
                                // Show a partial track info dialog
                                if (handler != null) {
                                    // The failure is reported through a posted runnable so the
                                    // dialog change happens after the current prepare call
                                    // returns.
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    showTrackInfo(item, null);
                                                }
                                            });
                                }
                            }
                        }
                        else {
                            mTrackInfoTask = new StreamInfoTask(listener);
                            ((StreamInfoTask)mTrackInfoTask).execute(item.uri);
                        }
                    }
                }
                else {
                    // There is no track to show the info for
                    if (handler != null) {
                        // With no item there is nothing to fetch, so dialog 3 is removed on the
                        // next turn of the main thread, after the current showDialog call has
                        // finished.
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                    }
                    // Report the event
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");

                }
                break;
        }
    }

    /**
     * Clears the fetch fields at once, then on the main thread replaces progress dialog 3 with
     * info dialog 2 filled from the item and any stream info received.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
    {
        mTrackInfoTask = null;
        mGettingTrackInfo = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            //
                            if ( (trackInfo != null) && (trackInfo != StreamInfo.empty()) ) {
                                // Set the strings
                                final String newline = System.getProperty("line.separator");
                                // Title
                                mTrackInfoTitle = ( (trackInfo.getSongTitle().length() > 0)?
                                        item.title + newline + newline + trackInfo.getSongTitle() :
                                        item.title);
                                // Stream status and the listener counts
                                String shoutcastInfo = "";
                                // A non-zero status reads as online and zero as offline, followed
                                // by the listener counts, peak, maximum and bitrate, one per line.
                                shoutcastInfo += getString((trackInfo.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newline;
                                shoutcastInfo += getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + newline;
                                shoutcastInfo += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline;
                                shoutcastInfo += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline;
                                shoutcastInfo += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                                mTrackInfoShoutcast = shoutcastInfo;
                            }
                            else {
                                mTrackInfoTitle = item.title;
                                mTrackInfoShoutcast = "";
                            }
                            // Album, artist and year
                            mTrackInfoArtist = "";
                            mTrackInfoAlbum = "";
                            mTrackInfoYear = "";
                            mTrackInfoDescription = item.description;

                            // Show the dialog
                            mTrackInfoScrollY = 0;
                            mShowingTrackInfo = true;
                            showDialog(2);
                            // Report the event
                            Analytics.trackEvent("Radio", "Show Track Info", (isNotLastBadHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html");

                        }
                    });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes every value that onCreate reads back under the same keys; the dialog scroll offset is
     * measured only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Save the item whose track info is currently being retrieved
        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        // Save the last 7.html file that could not be loaded
        outState.putString("LastBad7Html", mLastBad7Html);
        // Save if the track info is being shown
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // Save the scroll position of the view
        if ((mShowingTrackInfo) && (mTrackInfoView != null)) {
            final View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        // Save the track info fields
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        // Save the progress spinner state
        outState.putBoolean("StartProgressWhenActionReady", mProgressActive);
        outState.putBoolean("NeedRefreshAction", mNeedRefresh);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        // Save the status text
        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, refreshes ads and checks the manager's stored status: EXPANDED
     * triggers a new expansion and returns early, SAVED reloads the saved file with a one-day
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (mPlaylistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71305_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the vibrant
     * color is applied either way, with -1 making applyThemeColor use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int vibrantRgb)
    {
        // If there is a valid swatch, use it
        if (swatchRgb != -1) {
            mToolbarColor = swatchRgb;
            LinearLayout controlsDetailLayout = findViewById(R.id.music_controls);
            if (controlsDetailLayout != null) {
                controlsDetailLayout.setBackgroundColor(mToolbarColor);
            }
        }
        // Apply the new theme colors to the ctrls
        applyThemeColor(vibrantRgb);
    }

    /**
     * Picks the accent from the vibrant color or, for -1, from the toolbar theme's primary color,
     * derives the secondary color from it, and tints the play, pause and stop buttons and the
     * title and time text with the accent.
     */
    private void applyThemeColor(int vibrantRgb)
    {
        if (vibrantRgb == -1) {
            // Set the primary color
            int themeTemplateResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A toolbar theme attribute that resolves to 0 leaves the current accent unchanged.
            if (themeTemplateResourceId != 0) {
                mAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeTemplateResourceId));
            }
        }
        else {
            mAccentColor = vibrantRgb;
        }
        mToolbarSecondaryColor = mAccentColor;
        // Set the secondary color
        int themeTemplateResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeTemplateResourceId != 0) {
            mToolbarSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeTemplateResourceId), mAccentColor);
        }
        // Apply the colors to the ctrls
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(mAccentColor);
        }
        TextView timeCurrentTextView = findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(mAccentColor);
        }
        // Tint the stop button
        ImageView stopImageView = findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Saving the scroll on every pause keeps the last visible row even when the activity is
        // not stopped.
        super.onPause();

        // Save the scroll position
        saveScrollPosition();
        //
        mRetainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any running track info task
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mGettingTrackInfo = null;

        // Release the service
        mAudioService = null;

        super.onDestroy();
    }

    /**
     * Binds the audio service with the START action and player type 3 unless a bind is already
     * active or pending, registers the three local receivers, and refreshes the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Load the player preferences
        mPlayerPreference = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if ( (!mServiceBound) && (!mBindRequested) ) {
            mBindRequested = true;
            // Start the background audio service
            Intent intent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            // Specify the stream player
            intent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive meta data updates from the service
        if (mAudioServiceReceiver == null) {
            // Register a receiver to receive broadcasts from the service
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
            }
        }
        // Receive events from the ringtone service
        if (mSetRingtoneReceiver == null) {
            // Register a receiver to receive broadcasts from the ringtone service
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            //
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
            }
        }
        // Receive playlist updates from the playlist manager
        if (mPlaylistManagerReceiver == null) {
            // Register a receiver to receive broadcasts from the playlist manager
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            //
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }

        // Update playback status
        updatePlaybackUi();
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Ask the playlist manager to load the saved playlist
        Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71305.PlaylistManager.action.LOAD",
                null,
                this,
                Radio71305_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71305_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reverses onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds the service, unregisters the receivers, stops blinking and progress
     * ticks, and collapses the refresh spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist to disk
        if (mPlaylistIsExpandable) {
            if (!(Radio71305_PlaylistManager.isSaving(this))) {
                savePlaylist();
            }
        }
        // Cancel any running cache sync task
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        // Unbind the audio service
        if (mServiceBound || mBindRequested) {
            // Unbinding when only the request was made also covers a connection that has not
            // arrived yet.
            unbindService(mAudioServiceConnection);
            mServiceBound = false;
            mBindRequested = false;
        }
        // Stop receiving audio meta data updates from the service
        if (mAudioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        // Stop receiving events from the ringtone service
        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        // Stop blinking the time and the progress updates
        if ((mBlinkTimeTask != null) && (mTimeCurrent != null)) {
            mBlinkTimeTask.stop();
            // Blinking may stop on the invisible phase, so the time view is made visible again.
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.removeCallbacks(mProgressTask);
        }
        // Clear references to subviews in case this is a different view from when it was created
        mTrackTitle = null;
        mSeekBar = null;
        //
        hideRefreshAction();
    }
}
