/*
 * Drives a radio screen that lists tracks, binds to a playback service and sends it play, pause,
 * stop, previous and next commands as intents. When the track resource arrays need expanding, the
 * list comes from a playlist manager service that loads, expands and saves a JSON file. The
 * manager reports back through local broadcasts, and PlaylistManagerReceiver moves each result
 * into the playlist field. onStart binds and registers three receivers, and onStop undoes both. A
 * row's long-press menu can set it as a sound after permission prompts, share it, fetch its info
 * into a dialog or drive the cache service, while shuffle and repeat choices go to shared
 * preferences.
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
 * Serves as click listener for the control buttons and as the track list adapter's click and
 * context-menu listener, so row taps and long-presses arrive with the row position. Most state
 * fields sit at the bottom of the class. audioService stays null until the playback service
 * connects, and many methods check it before acting.
 */
public class Radio190612 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener {
	/**
	 * Created in onCreate. onStart registers receivers with it and onStop unregisters them, so it
	 * must exist before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * True between the cache connection's connect and disconnect callbacks.
	 */
	private boolean cacheBound;

    /**
     * List shown and played. It stays null until onCreate builds it from resources or the manager
     * delivers it, and the service connection may swap in the service's own list for the same
     * playlist.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheTask;
    /**
     * True when the resource arrays need expanding by the manager. It selects the load or expand
     * path in onCreate and gates reloads in onRestart and saves in onStop, and it survives
     * recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Dialog text filled by setTrackInfo and kept across recreation in the saved bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so a recreated screen knows a
     * fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, cancelled by the progress dialog's cancel, by onDestroy, or cleared by
     * showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info fetch returned the empty StreamInfo. isNewBadHtml
	 * checks it to skip refetching.
	 */
	volatile String lastBadHtml;
    /**
     * Request to play track 0 once the playlist and service are ready.
     */
    private boolean autoPlayPending;
    /**
     * Track index to play once ready, -1 for none, taken from the launch intent on a fresh start.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds share text: the title, then album, artist and year in parentheses, comma-joined and
     * skipping blanks, then the URI for remote items. Example: title Song, album null, artist
     * Band, year 1999 gives Song (Band, 1999). With no title, the URI alone is used. The result is
     * wrapped in listening_to, and an empty string returns when neither title nor URI exists, so
     * callers can fall back to the app name.
     */
    private String describeNowPlaying(AudioItem currentItem) {
        String title = "";
        if (currentItem != null) {
            String itemName = currentItem.title;
            boolean hasTitle = itemName != null && itemName.length() > 0;

            if (hasTitle) {
                boolean hasTitleInfo = false;
                title = itemName;
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket opens only when some detail exists, and hasTitleInfo closes it
                // below, so a bare title never gets empty brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    hasTitleInfo = true;

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                }
                if (hasTitleInfo) {
                    title += ")";
                }

                // title is non-empty in this branch, so a remote item always gets a space and its
                // URI appended.
                if (currentItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
            } else {
                // Without a title the URI becomes the text, and a null or empty URI leaves it
                // empty.
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    title = currentItem.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    private void handleSoundPermission(int requestCode, int position) {
        // Stored before any prompt because the rationale dialog's OK button and
        // onRequestPermissionsResult read these fields, not the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) { // We have permission
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(position, 1);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAsSound(position, 2);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setAsSound(position, 4);
                    break;
            }
            // The sound is already set, so the pending markers go back to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else { // We don't have permission
            // The rationale dialog appears only when the platform says one is due. Declining or
            // cancelling it clears the pending request, so a later result cannot act on a stale
            // track.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Uses the stored pendingRequestCode, which still equals
                                // requestCode unless another request started while the dialog was
                                // open. The answer returns in onRequestPermissionsResult under
                                // this code.
                                ActivityCompat.requestPermissions(Radio190612.this, permissions, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // No rationale is needed, so the system is asked directly with the caller's
                // request code.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions come from rows that are not tracks, such as category headers, and are
        // ignored.
        if (position < 0) { // Not valid (category, etc.)
            return;
        }
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio190612");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds one row's long-press menu. Each entry's item id is the row position and its group id
     * names the action, which is how onContextItemSelected recovers both. Nothing is added for an
     * index the playlist rejects, and each sound or share entry appears only when its allow flag
     * is set.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching setAsSound, which refuses ringtones
        // when the phone type is none.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes entries built by onCreateTrackContextMenu: the item id is the track position and the
     * group id picks the action. Unknown groups go to the superclass. Handled groups return true
     * even when a guard skips the action.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
		// -1 means the item carries no track position, so the superclass handles it.
		if (itemId == -1) { // Not a context menu item
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
            // Only stores the item and opens the progress dialog. onPrepareDialog then sees
            // DIALOG_GETTING_TRACK_INFO and starts the fetch for trackInfoItem.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // Settings-write access is checked first. Without it the user is sent to the
                    // system screen, and onActivityResult later resumes at handleSoundPermission
                    // with the same code and position.
                    if (canWriteSettings()) {
                        handleSoundPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleSoundPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleSoundPermission(PERMISSION_REQUEST_SET_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeNowPlaying(audioItem);
                            // An item with neither title nor URI gives empty text, so the app name
                            // is shared instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Plays a downloadable, non-live track once the cache service has fetched it. A PLAY
            // intent for the audio service is wrapped in a PendingIntent and handed to the
            // download. A second PendingIntent that reloads this screen's playlist file rides
            // along inside it.
            case CONTEXT_MENU_GROUP_NOTIFICATION_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntent matching
                        // ignores extras, so reusing a code could return an earlier PendingIntent
                        // that still carries another track's extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String originalTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", AUDIO_SERVICE_PLAYER_TYPE);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio190612_PlaylistManager.getActionPrefix());
                        if (originalTitle != null && !originalTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", originalTitle);
                        }
                        Intent loadIntent = Radio190612_PlaylistManager.createLoadIntent(this, "Radio190612_playlist.json");
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service connected, the download is requested
                            // directly. Otherwise the service is started with the same URI,
                            // autoplay flag and play intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(i);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio190612");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Starts a plain download with autoplay off, skipping live streams and items not
            // marked downloadable.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent i;
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            i = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the connected cache service, since no intent fallback exists
                // here as it does for download and delete.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY:
            // Both play groups behave the same: select the index and play it.
            case CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio190612");
                break;
            case CONTEXT_MENU_GROUP_PLAY_PAUSE:
                // Pause and stop act only when the service is playing this screen's playlist and
                // the chosen row is its current track. A long-press on any other row changes
                // nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AUDIO_SERVICE_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AUDIO_SERVICE_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restart resets the track's stored playback progress to 0. For the service's current
            // track, playback is stopped first; for any other track the reset needs the cache
            // service. The list is redrawn only when something was reset.
            case CONTEXT_MENU_GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = AUDIO_SERVICE_PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        // Redraws every row so they pick up the reset track state.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached file, directly when the cache service is connected, or by
            // starting it with a DELETE intent.
            case CONTEXT_MENU_GROUP_DELETE_AUDIO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        Intent i;
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            i = new Intent("com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts its current
     * index, while pause and stop forward to the service. Previous and next reach the service only
     * while it holds this playlist; otherwise they just move the local selection. The shuffle and
     * repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play does nothing until the service has connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_SERVICE_PLAYER_TYPE;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the start index falls back to 0.
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", AUDIO_SERVICE_PLAYER_TYPE);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio190612");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service does not hold this playlist, previous only moves the local cursor
            // and redraws the list, without starting playback.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // The local cursor moves and the list is redrawn so the highlighted row follows
                // it.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap from there sets SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
            // reads as OFF, so the first tap picks ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * PREFS_NAME's file holds the shuffle and repeat choices. The scroll position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Resolves shuffle mode in priority order: the saved PLAYLIST_MODE preference, this playlist's
     * mode, the service's mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis along. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver fall back to refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev396765.app385832.Radio190612.PlaylistManager.action.LOAD",
                null,
                this,
                Radio190612_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190612_playlist.json");
		loadIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

    /**
     * Rebuilds the list from the resource arrays through the manager's EXPAND action. The playlist
     * built here carries only folder, source, modes and id, while the track arrays travel as
     * resource ids in the intent. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app385832.Radio190612.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio190612_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio190612/radio_playlist_110";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // Set before startService, so the manager already holds this playlist when the EXPAND
        // intent reaches it.
        Radio190612_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190612_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190612_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190612_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190612_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190612_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler, unlike the LOADED
        // one, does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
	}

    /**
     * Stores the first fully visible row, the playback state name and the current index in the
     * activity's private preferences. findFirstCompletelyVisibleItemPosition gives -1 when no row
     * is fully visible, as with an empty list, and that is saved as 0. commit writes
     * synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row. refreshAdapter calls it after each adapter set-up, so a
     * reloaded list keeps its place.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Cancels a running info fetch so its listener posts no dialog for this destroyed screen, then
     * drops the service reference.
     */
    @Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

    /**
     * Attaches the list adapter on first use and afterwards only swaps its playlist, then restores
     * the scroll position. It also consumes pending autoplay, with a requested index taking
     * precedence over autoPlayPending. Playback starts only when the service is stopped, or paused
     * on a different playlist, so a track already playing or paused here is left alone. Both
     * markers are cleared whenever this check runs.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new TrackListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio190612));
        } else {
            TrackListAdapter listAdapter = (TrackListAdapter) playlistView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * True when the connected service holds a playlist isSameAs this one, whether or not it plays.
     * It is false with no service or no playlist.
     */
    private boolean isPlaybackActive() {
        boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			result = playlist.isSameAs(audioPlaylist);
		}
		return result;
	}

    /**
     * Answers false only when TelephonyManager reports PHONE_TYPE_NONE. With no TelephonyManager
     * at all it answers true.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null) {
            int phoneType = phoneManager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Before API 23 no canWrite check exists, so true is returned. From API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Refreshes title, time and buttons from the service, only while it holds this playlist. The
     * title is written only when titleTextView is null, which playTrack arranges by clearing it.
     * setTrackTitle then caches the view, so later titles come from the broadcasts. A position of
     * -1 shows 0:00.
     */
    private void updatePlaybackState() {
        if (audioService != null) {
            if (isPlaybackActive()) {
                if (audioService.hasTrack()) {
					if (titleTextView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int millis = audioService.getPosition();
					if (millis != -1) {
						setTimeText(TimeFormatter.format(millis));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying() && timeTextView != null) {
						// Removing the pending callback first keeps one progress loop alive.
						// Without it, each call would add another once-a-second updater.
						timeTextView.removeCallbacks(updateProgress);
						timeTextView.postDelayed(updateProgress, PROGRESS_UPDATE_MILLISECS);
					}
                } else {
					setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
		}
	}

	/**
	 * Binds to the audio service unless it is bound or a bind is under way, then registers the
	 * three local receivers that are not yet registered. onStop reverses all of this.
	 * updatePlaybackState does nothing until the service connects, and the connection callback
	 * repeats it then.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindPending blocks a second bindService while the first connection is still pending.
		if (!serviceBound && !bindPending) {
            bindPending = true;
			// The START action and player type travel on the bind intent itself.
			Intent i = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", AUDIO_SERVICE_PLAYER_TYPE);
			bindService(i, player, Context.BIND_AUTO_CREATE);
		}
		// A null receiver field means unregistered. onStop unregisters and nulls each one, so
		// every onStart registers again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app385832.Radio190612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio190612.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackState();
	}

    /**
     * Receives the sound-setting service's RINGTONE_SET and ERROR broadcasts while registered,
     * from onStart to onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app385832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * apply the saved repeat and shuffle modes, sync it into the service and redraw the list, but
     * only LOADED saves it. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app385832.Radio190612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is false with no service, and true when
                // the service has no playlist or holds one isSameAs the old list; in that case the
                // new list is handed over below.
                boolean isCurrentPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio190612_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the list back through savePlaylist with the modes just applied.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_SERVICE_PLAYER_TYPE;
                    }
                    isSlideshowEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackState();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A service paused on this playlist makes the time text blink, as the
                        // connection callback also does.
                        startBlinking();
                    }
                    shouldAutoPlay();
                }
            } else if ("com.mivorio.dev396765.app385832.Radio190612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app385832.Radio190612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio190612_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_SERVICE_PLAYER_TYPE;
                    }
                    shouldAutoPlay();
                }
                // Runs even when no playlist came back, so every expand reply ends the spinner.
                stopRefreshProgress();
            } else if ("com.mivorio.dev396765.app385832.Radio190612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev396765.app385832.Radio190612.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra carries a PlaylistStatus constant name, and any other
                    // string makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Passes newPlaylist to the service while keeping the service's place in it. If the
        // service's list does not match and is a different playlist altogether, nothing is handed
        // over. For the same playlist, the current index comes from the service's list, or is
        // found again in newPlaylist when that index is -1 or points at another item. Both callers
        // pass the playlist field, so matches(playlist) compares against newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service busy with an unrelated playlist keeps it, because this return
                        // skips setPlaylist.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's list says index 3, but its current item now sits at 5
                    // in the reloaded newPlaylist, so indexOf gives 5. If identity lookup fails,
                    // indexOfUri tries the URI. A result of -1 fails isValidIndex, so the new list
                    // keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service already had a list,
                // whether or not it matched.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_SERVICE_PLAYER_TYPE;
        }
    }

    /**
     * Puts the current playlist into the manager and starts a SAVE of the JSON file. The
     * PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app385832.Radio190612.PlaylistManager.action.SAVE",
                null,
                this,
                Radio190612_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio190612_playlist.json");
        Radio190612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the spinner by expanding the refresh item's action view. Before the menu exists, the
     * request waits in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a spinner stopped before the menu was built never
     * appears.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Explains the need for settings access. OK opens the system write-settings screen for this
     * package under PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS, and any other outcome drops the
     * pending request. Code and position are stored first so onActivityResult can resume.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app385832"));
                        startActivityForResult(intent, PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * On return from the write-settings screen, resultCode is not used; the permission is checked
     * again instead. When granted, the stored request resumes at the storage-permission step,
     * which may prompt once more.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        handleSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage request from handleSoundPermission, where codes 1, 2 and 3 set the stored
     * track as sound types 1, 2 and 4. The pending markers are cleared afterwards on every path,
     * including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // An empty grantResults array, which the platform gives for an interrupted
                // request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * Reconciles the cache service's records with files on disk and with the audio service's
	 * playback, off the main thread. It returns a Boolean saying whether any record changed, and
	 * onPostExecute redraws the list when one did. The activity field must be set before execute,
	 * since doInBackground dereferences it without a check. Loops stop early once cancelled, as
	 * onStop requests.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio190612 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Storage readability and connectivity are sampled once per run, so a change
				// mid-loop waits for the next run.
				boolean canStoreFiles = NetworkState.isStorageReadable();
				boolean canDownloadFiles = NetworkState.isConnected();
				AudioItem currentItem;
				if (activity.audioService != null) {
					// Live statuses are kept only for the service's current item, and only while
					// the service plays this same playlist.
					boolean playingSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (playingSamePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// With another playlist playing, currentItem is AudioItem.empty().
						// isCurrentTrack is only acted on together with playingSamePlaylist, so no
						// row gets a live status.
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem downloadItem = activity.audioCacheService.getCacheItem(url);
								// A record flagged downloaded whose file is gone, or whose storage
								// cannot be read, loses the flag.
								if (downloadItem.downloaded) {
									boolean ok = canStoreFiles && activity.cacheFileExists(downloadItem.fileName);
									if (!ok) {
										activity.audioCacheService.setDownloaded(url, false);
										modified = true;
									}
								} else if (downloadItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean ok = canStoreFiles && activity.cacheFileExists(downloadItem.fileName);
									if (ok) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState state = downloadItem.state;
								// Queued downloads restart while online, but only for
								// downloadable, non-live items.
								if (canDownloadFiles && state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(playlistItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingSamePlaylist || !isCurrentTrack) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING while the service plays,
							// or PAUSED while paused. A stopped service leaves it as is.
							if (playingSamePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									boolean isStreaming = activity.audioService.isStreaming();
									if (isStreaming) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// With no audio service, only the file checks run and play statuses stay
					// untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uriString = item.uri;
							if (activity.audioCacheService.isDownloaded(uriString)) {
								CacheItem downloadItem = activity.audioCacheService.getCacheItem(uriString);
								if (downloadItem.downloaded) {
									boolean ok = canStoreFiles && activity.cacheFileExists(downloadItem.fileName);
									if (!ok) {
										activity.audioCacheService.setDownloaded(uriString, false);
										modified = true;
									}
								} else if (downloadItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean ok = canStoreFiles && activity.cacheFileExists(downloadItem.fileName);
									if (ok) {
										activity.audioCacheService.setDownloaded(uriString, true);
									} else {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Autoboxed to Boolean, which onPostExecute unboxes.
			return modified;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the run changed a record and was not cancelled.
			Boolean modified = (Boolean) result;
			if (!isCancelled()) {
				if (modified) {
					if (activity.playlistView != null) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

    /**
     * True only with a connected cache service, a non-empty name, and an existing file at the path
     * the service builds for it.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			shouldAutoPlay();
		}
	}

	/**
	 * Updates the control strip from the audio service's broadcasts, ignoring them unless the
	 * service holds this playlist. STATE_CHANGED carries a PlaybackState name and also redraws the
	 * list. POSITION_CHANGED carries milliseconds. NOW_PLAYING_TEXT_CHANGED and ERROR set the
	 * title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) {
                return;
            }
			if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and zeroes the bar and time before
                    // the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        stopBlinking();
                        // On stop, the title is cleared unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-reads the position and restarts the once-a-second updater
                        // through updatePlaybackState.
                        isSlideshowEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackState();
                        updateControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        // Paused blinks the time text until playback resumes or stops.
                        startBlinking();
                        break;
                    default:
                        break;
                }
				// Redrawn after every state change so rows reflect the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Without a seek bar, only the time text changes.
					int millis = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					seekBar.setProgress(millis);
					setTimeText(formatTime(millis));
				} else {
					isTimeDisplayEnabled();
					int millis = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(millis));
				}
			} else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isTitleDisplayEnabled();
				String trackTitle = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text while stopped is blanked unless
				// no_track already shows, so a stopped player shows no stale title.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Marks that the instance is kept across a configuration change, and onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Brings an expandable playlist up to date when the screen returns. A last manager status of
     * EXPANDED expands again, and SAVED loads the file with a one-day limit. Any other status does
     * nothing beyond the ad refresh.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio190612_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml, the URI of the last failed stream
     * fetch. Example: with lastBadHtml set to A, isNewBadHtml(A) is false, isNewBadHtml(B) is
     * true, and null gives false.
     */
    private boolean isNewBadHtml(String html) {
		boolean shouldFetch = false;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				shouldFetch = true;
			}
		}
		return shouldFetch;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Ends an info fetch. Task and item are cleared at once so saved state no longer records a
	 * pending fetch. The dialog swap is posted to the handler, which runs on the main thread where
	 * managed dialogs are changed.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removed rather than dismissed, so the next showDialog builds a new one
                    // through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    // A new info dialog starts at the top, and onPrepareDialog scrolls to
                    // trackInfoScrollY.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label depends on whether the item's URI differs from the last failed
                    // stream URI.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
		}
	}

    /**
     * Fills the dialog text. With stream info, the title becomes the item title, a blank line,
     * then the current song when there is one. The stream section lists online or offline (any
     * non-zero status is online), current and unique listeners, peak, maximum and bitrate, one per
     * line. The check against StreamInfo.empty() is by reference. Artist, album and year are set
     * empty, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons, and its which argument tells them apart. Back or an
     * outside tap reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Connection to the playback service. On connect it stores the service, refreshes the controls
     * and reconciles playlists. A non-empty service list isSameAs this one replaces the local
     * list, since it reflects playback that went on in the background. A missing or empty service
     * list receives the local one. Pending autoplay then runs, a requested index before
     * autoPlayPending, without the stopped-or-paused check refreshAdapter applies.
     */
    private ServiceConnection player = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, whose serviceRef yields the service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            updatePlaybackState();

            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Use playlist in service if it is valid
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // The playlist in the service may have changed since playback has continued in the background
                        playlist = serviceList;
                        audioService.playerType = AUDIO_SERVICE_PLAYER_TYPE;
                        // shouldAutoPlay returns false, so auto-start is switched off here.
                        audioService.setAutoStart(shouldAutoPlay());
                        shouldAutoPlay();
                        // The adapter must take the service's list as well, or its rows would keep
                        // referring to the replaced one.
                        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_SERVICE_PLAYER_TYPE;
                    audioService.setAutoStart(shouldAutoPlay());
                }
                shouldAutoPlay();
                // The return skips autoPlayPending once a specific track has played, with both
                // markers cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the shared cache file and asks for
     * this screen's own cache file to be merged and deleted.
     */
    private ServiceConnection cacheService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio190612_cache.dat");
            shouldAutoPlay();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            fetchTask = null;
            shouldAutoPlay();
        }
    };

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio190612_activity_title);
	}

    /**
     * Sets up the screen in order: broadcast manager, control strip, buttons, list, saved state,
     * then playlist. A non-expandable playlist is built from resources at once. An expandable one
     * is loaded through the manager and arrives later by broadcast. If the manager is already
     * loading or expanding, the screen waits for its broadcast and shows the spinner while
     * expanding.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before onStart, which registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio190612_activity_title);
		ViewStub stub;
		// Inflate the audio controls
		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
        	// NO_ID lets the inflated controls keep the id their own layout gives them.
        	stub.setInflatedId(ViewStub.NO_ID);
        	View inflated = stub.inflate();
        	if (inflated == null) {
        		stub.setVisibility(View.GONE);
        	}
		}

		// Each button is looked up once, and this activity handles its clicks in onClick.
		if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
        	stopButton = (ImageButton) findViewById(R.id.stop);
        }
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip remeasuring itself when adapter contents change.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

        // -1 means not yet resolved. The theme id also picks the app name used by the share
        // fallbacks.
        if (themeId == -1) {
        	themeId = AppUtils.getThemeId(this);
        }

        boolean isShowingTrackInfo;
        if (savedInstanceState != null) {
            // isShowingTrackInfo also turns true when a fetch was pending, so either case loads
            // with max age 0 below.
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				isShowingTrackInfo = true;
			}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The last title is shown right away, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// Autoplay comes from the launch intent only on a fresh start. A recreated screen gets
			// -1, so rotation does not restart the track.
			autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			launchIntent.getBooleanExtra("fromNotification", false);
        }
		autoPlayPending = false;

        // Build the playlist
        if (!Radio190612_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle, so this screen starts the work itself.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio190612_track_types, R.array.Radio190612_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is the usual age limit. 0 is passed instead when the info dialog or a
                // fetch is being restored.
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built directly from the four resource arrays and shown
                // at once, without a manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio190612/radio_playlist_110";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio190612_track_files, R.array.Radio190612_track_titles, R.array.Radio190612_track_descriptions, R.array.Radio190612_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // A recreated screen already has these flags from the bundle, so they are computed
                // only on a fresh start.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio190612_track_types, R.array.Radio190612_track_files);
            }
            if (Radio190612_PlaylistManager.isExpanding(this)) {
                // Shows the spinner at once if an expansion started earlier is still running.
                startRefreshProgress();
            }
        }

		// Volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is kept in rotation.
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme use the theme's colors until onToolbarSwatchReady supplies
        // others.
        applyToolbarTheme(-1);
    }

    /**
     * A swatch of -1 means none was found, so the control strip keeps its background and only the
     * contrast color is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(contrastColor);
    }

    /**
     * Tints the play, pause and stop buttons and the title and time text. With -1, the primary
     * color is read from the toolbar theme attribute when one resolves; otherwise the previous
     * primaryColor stays. The secondary color starts equal to the primary and is derived from it
     * when a toolbar theme exists.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Undoes onStart. The playlist is saved unless the manager is already saving or expanding,
     * then the cache task is cancelled, the service unbound and all three receivers unregistered.
     * The blinker and progress loop stop, and the title view and seek bar are forgotten so they
     * are looked up again. The spinner stops and its deferred request is cleared.
     */
    @Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable && !Radio190612_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
        // A pending bind is unbound too, because bindService registered the connection before its
        // callback arrived.
        if (serviceBound || bindPending) {
            // Unbind from the service
            unbindService(player);
            serviceBound = false;
            bindPending = false;
        }
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		if (blinker != null) {
			blinker.stop();
		}
		if (timeTextView != null) {
			timeTextView.removeCallbacks(updateProgress);
		}
		titleTextView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Saves scroll position and playback index on every pause, for refreshAdapter to restore
	 * later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Saves the info dialog state. The scroll offset is read from the live view only while the
	 * dialog shows. Otherwise TrackInfoScrollY is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Dialogs
	// =======

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	// Runs each time a managed dialog is shown. For the info dialog it fills each section from
    	// the trackInfo fields, and an empty title shows track_has_no_title. For the progress
    	// dialog it starts the fetch for trackInfoItem, so every showDialog of it begins a new
    	// fetch.
    	super.onPrepareDialog(id, dialog);
    	if (id == DIALOG_TRACK_INFO) {
	    	if (showingTrackInfo && trackInfoView != null) {
	    		TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		    	if (textView != null) {
		    		String title = null;
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		    			title = trackInfoTitle;
	    			} else {
	    				title = getString(R.string.track_has_no_title);
	    			}
					textView.setText(title);
		    	}
			    // Artist, album, year, stream and description sections all follow one pattern.
			    // Heading, rule and text show only when the section's text is non-empty, and are
			    // gone otherwise.
			    View v = trackInfoView.findViewById(R.id.artist_heading);
		    	View line = trackInfoView.findViewById(R.id.artist_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	    			if (v != null) {
	    				v.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
			    	if (textView != null) {
			    		String description = trackInfoArtist;
						textView.setText(description);
				    	textView.setVisibility(View.VISIBLE);
			    	}
	    		} else {
	    			if (v != null) {
	    				v.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
			    	if (textView != null) {
				    	textView.setVisibility(View.GONE);
			    	}
	    		}
			    v = trackInfoView.findViewById(R.id.album_heading);
		    	line = trackInfoView.findViewById(R.id.album_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
	    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	    			if (v != null) {
	    				v.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
			    	if (textView != null) {
			    		String description = trackInfoAlbum;
						textView.setText(description);
				    	textView.setVisibility(View.VISIBLE);
			    	}
	    		} else {
	    			if (v != null) {
	    				v.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
			    	if (textView != null) {
				    	textView.setVisibility(View.GONE);
			    	}
	    		}
			    v = trackInfoView.findViewById(R.id.year_heading);
		    	line = trackInfoView.findViewById(R.id.year_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
	    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
	    			if (v != null) {
	    				v.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
			    	if (textView != null) {
			    		String description = trackInfoYear;
						textView.setText(description);
				    	textView.setVisibility(View.VISIBLE);
			    	}
	    		} else {
	    			if (v != null) {
	    				v.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
			    	if (textView != null) {
				    	textView.setVisibility(View.GONE);
			    	}
	    		}
			    v = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	line = trackInfoView.findViewById(R.id.shoutcast_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	    			if (v != null) {
	    				v.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
			    	if (textView != null) {
			    		String description = trackInfoShoutcast;
						textView.setText(description);
				    	textView.setVisibility(View.VISIBLE);
			    	}
	    		} else {
	    			if (v != null) {
	    				v.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
			    	if (textView != null) {
				    	textView.setVisibility(View.GONE);
			    	}
	    		}
			    v = trackInfoView.findViewById(R.id.description_heading);
		    	line = trackInfoView.findViewById(R.id.description_line);
			    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
	    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	    			if (v != null) {
	    				v.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
			    	if (textView != null) {
			    		String description = trackInfoDescription;
						textView.setText(description);
				    	textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the new text's height
						// is known.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			            if (scrollView != null) {
    			            scrollView.post(new Runnable() {
    			                @Override
    		                    public void run() {
					    			scrollView.scrollTo(0, trackInfoScrollY);
    		                    }
		                    });
	                	}
			    	}
	    		} else {
	    			if (v != null) {
	    				v.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
			    	if (textView != null) {
				    	textView.setVisibility(View.GONE);
			    	}
	    		}
	    	}
    	} else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A live stream fetches stream metadata by URI unless that URI just failed, in which
            // case the dialog opens with empty info. Other items read file info from an asset
            // descriptor or from their URI.
            final AudioItem currentItem = trackInfoItem;
    		if (currentItem != null) {
    			if (currentItem.type.isLiveStream()) {
    				if (isNewBadHtml(currentItem.uri)) {
    					trackInfoItem = currentItem;
    			        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
    						@Override
    						public void onTrackInfo(StreamInfo stream) {
    							// A failed fetch gives the empty StreamInfo. The URL is remembered so
    							// reopening info for this stream skips the fetch.
    							if (stream == StreamInfo.empty()) {
    								lastBadHtml = currentItem.uri;
    							}
    							showTrackInfo(currentItem, stream);
    						}
    					};
		    			// Kept in trackInfoTask so cancelling the progress dialog or destroying
		    			// the screen can cancel it.
		    			ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
		    			trackInfoTask = streamTask;
		    			streamTask.execute(new String[] {currentItem.uri});
		    			return;
    				}
    				// The last fetch for this URI failed, so no new request is made.
    				showTrackInfo(currentItem, StreamInfo.empty());
    				return;
    			}
				trackInfoItem = currentItem;
		        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(StreamInfo info) {
						// The file's tags carry no stream status, so the item is shown with no
						// stream data.
						showTrackInfo(currentItem, StreamInfo.empty());
					}
				};
				if (currentItem.isAsset()) {
	    			AssetInfoTask assetTask = new AssetInfoTask(listener);
	    			trackInfoTask = assetTask;
	    	        try {
						String assetFile = currentItem.uri;
						// Asset paths are relative to the playlist folder when one is set. For
						// example, folder Radio190612/radio_playlist_110 and uri track.mp3 open
						// Radio190612/radio_playlist_110/track.mp3.
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							assetFile = folder + "/" + assetFile;
						}
	    	            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFile)});
	    	            return;
	        		} catch (IOException e) {
	    				// A missing asset still closes the progress dialog and opens the info
	    				// dialog with empty stream info.
	    				e.printStackTrace();
	    				trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showTrackInfo(currentItem, StreamInfo.empty());
								}
							});
						}
						return;
	    			}
				}
    			// Items that are not assets are read from their URI.
    			StreamInfoTask infoTask = new StreamInfoTask(listener);
    			trackInfoTask = infoTask;
    			infoTask.execute(new String[] {currentItem.uri});
    		} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
    			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    		}
    	}
	}

    /**
     * Creates the managed dialogs. The info dialog's view is inflated here and kept in
     * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads. OK or cancel
     * clears showingTrackInfo. Cancelling the progress dialog stops the fetch and removes the
     * dialog, so the next request rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the radio menu. Share is pinned to the action bar when shareMenuVisible is set, and
     * removed otherwise. Refresh stays only when needRefreshAction is set; it is then kept in
     * refreshMenuItem, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the base menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Hide the refresh button if it is not required
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu, returning true for branches that set processed. The shuffle items,
     * and repeat items with no playlist, leave it false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean processed = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                processed = true;

                // Scroll position is saved first so refreshAdapter can restore it when the
                // expanded list arrives.
                saveScrollPosition();

                refreshPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio190612");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            case R.id.goto_current_track:
                processed = true;

                // This screen always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.stop:
                processed = true;

                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.share:
                String message = "";
                // Share text comes from the service when it has a track: its now-playing text
                // unless empty or no_track, plus the URI of a remote item. Otherwise the
                // playlist's current item is described. With no text at all, the app name is
                // shared.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    boolean includeTitle = currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track));
                    if (includeTitle) {
                        message = getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String trackUri = currentItem.uri;
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += trackUri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                processed = true;
                break;

            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Looks the time view up on first use and caches it. Without such a view the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeTextView == null) {
            timeTextView = (TextView) findViewById(R.id.time_current);
        }
        if (timeTextView != null) {
            timeTextView.setText(text);
        }
    }

    /**
     * statusText updates even without a title view, so onSaveInstanceState still keeps the latest
     * text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleTextView == null) {
            titleTextView = (TextView) findViewById(R.id.track_title);
        }
        if (titleTextView != null) {
            titleTextView.setText(text);
        }
    }

    /**
     * Shows pause in place of play only when playing and the service holds this playlist. A
     * missing button is skipped.
     */
    private void updateControls(boolean playing) {
		playing = playing && isPlaybackActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
        }
		if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only when the time view exists, and forces it visible since the blinker may have left
     * it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeTextView != null) {
            blinker.stop();
            timeTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects index in the local playlist, then plays it through the service if the adapter has an
     * item there and the service is connected. Otherwise only the selection changes. Auto-start is
     * turned off and the index travels in the PLAY intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter listAdapter = (TrackListAdapter) playlistView.getAdapter();
        AudioItem audioItem = null;
        if (listAdapter != null) {
            audioItem = (AudioItem) listAdapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIO_SERVICE_PLAYER_TYPE;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the title view makes the next updatePlaybackState write the new track's
            // title.
            titleTextView = null;
            // If the binding was lost, the play intent is reused to bind again. Otherwise the
            // controls update right away.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, player, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
	}

    /**
     * Starts the sound-setting service for one track after checks in this order: storage mounted,
     * playlist present, valid index, not a live stream, and telephony for a ringtone (type 1).
     * Each failed check shows its own toast. Types 2 and 4 skip the telephony check.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String name = getString(resId);
        return name;
    }

    /**
     * Sets the mode on both this playlist and the service's list, which may be different objects.
     * It is saved as PLAYLIST_MODE, so getPlaylistMode prefers it afterwards. A toast appears only
     * for a non-empty message, so menu choices that pass null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // This local variable shadows the playlist field.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service and on this playlist, and saves it as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so quick taps replace its text instead of queueing more toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns radio_event.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    private static boolean isSlideshowEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isTitleDisplayEnabled() {
        return true;
    }

    /**
     * Always false, so each setAutoStart(shouldAutoPlay()) call turns auto-start off.
     */
    private static boolean shouldAutoPlay() {
        return false;
    }

    /**
     * Returns OFF, which the playlist receiver applies to every loaded or expanded playlist.
     */
    private static Playlist.RepeatMode getSavedRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Fields
    // ======

	protected static final String PREFS_NAME = "com.mivorio.dev396765.app385832.AudioActivity";

	/**
	 * Ids for showDialog, matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. They are all distinct because onContextItemSelected dispatches on
	 * the group while the item id carries the track position.
	 */
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING = 15;
	private static final int CONTEXT_MENU_GROUP_PLAY_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESTART = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_AUDIO = 19;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    /**
     * Request codes for storage prompts, which onRequestPermissionsResult maps to sound types 1, 2
     * and 4. The write-settings screen returns through onActivityResult under 50.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    private static final int PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Player type set on the service with each playlist handoff.
     */
    private static final int AUDIO_SERVICE_PLAYER_TYPE = 3;
    /**
     * One second between progress updates while playing.
     */
    private static final long PROGRESS_UPDATE_MILLISECS = 1000L;

	int themeId = -1;
    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means no sound request is waiting for a permission answer. Both fields are set together
	 * and cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private TextView timeTextView, titleTextView;
	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;
    private String statusText;
	/**
	 * Starting tint, kept when no toolbar theme yields a color.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound holds between connect and disconnect, and bindPending covers the gap after
	 * bindService. onStop unbinds when either is set.
	 */
	private boolean serviceBound = false, bindPending = false;
    /**
     * Each flag gates one context-menu entry and its action.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
    private boolean shareMenuVisible = true;
	private MenuItem refreshMenuItem;

	private boolean blinkOn = false;
	/**
	 * Created during field initialisation, so it posts to the thread that builds the activity, the
	 * main thread.
	 */
	private final Handler handler = new Handler();

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;

	private AudioCache fetchTask;

    /**
     * Each tick flips the time text between visible and invisible, with blinkOn holding the next
     * state.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeTextView != null) {
				int state = blinkOn ? View.VISIBLE : View.INVISIBLE;
				timeTextView.setVisibility(state);
				blinkOn = !blinkOn;
		    }
		}
	});

	/**
	 * Reads the service position, shows it, and reposts itself every PROGRESS_UPDATE_MILLISECS
	 * while the service plays, so the loop ends on pause or stop. A position of -1 shows 0:00. It
	 * posts on the seek bar when one exists, else on the time view.
	 */
	private Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int millis = audioService.getPosition();
					if (millis != -1) {
						seekBar.setProgress(millis);
						setTimeText(formatTime(millis));
					} else {
						seekBar.setProgress(millis);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(updateProgress, PROGRESS_UPDATE_MILLISECS);
					}
				} else {
                    isTimeDisplayEnabled();
                    int millis = audioService.getPosition();
                    if (millis != -1) {
                        setTimeText(formatTime(millis));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeTextView.postDelayed(updateProgress, PROGRESS_UPDATE_MILLISECS);
                    }
                }
			}
		}
	};

	/**
	 * Display rotation stored by onCreate, -1 until then.
	 */
	private int rotation = -1;
	private int autoPlayTrackUnusedGuard;
}
