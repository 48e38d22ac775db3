/*
 * Runs a radio-style player screen: it lists a playlist in a RecyclerView, hands that playlist to
 * a bound AudioService for playback, and mirrors the playback state in the play, pause and stop
 * buttons, a title line and a time display. An expandable playlist is loaded, expanded and saved
 * through Radio71290_PlaylistManager by started-service intents, and the results come back as
 * local broadcasts. A playlist that cannot be expanded is built at once from resource arrays.
 * onStart binds the audio service and registers three broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so live UI updates happen only between the two calls.
 * Context-menu actions carry the track index as the item id and the action as the group id.
 * Ringtone actions pass through pendingRequest and pendingIndex while a permission prompt is
 * answered. The track-info dialog (id 2) is filled by a background task that starts when the wait
 * dialog (id 3) is prepared.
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
 * The activity is its own click listener for the player buttons and serves as both
 * TrackListAdapter listener interfaces, so the adapter reports row taps to onTrackClick and
 * context-menu creation to onCreateTrackContextMenu.
 */
public class Radio71290 extends MivorioActivity implements View.OnClickListener,
    TrackListAdapter.TrackClickListener, TrackListAdapter.ContextMenuListener
{

    /**
     * Handle an incoming broadcast from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
        }

    }

    /**
     * Make a string to describe what is being listened to, or "" when there is nothing to describe.
     */
    private String getListeningText(AudioItem item) {

        // The text is built in stages. The title comes first, and the URI is used when the title
        // is null or empty. Album, artist and year are added in parentheses only after a non-empty
        // title, and a remote item's URI goes last.
        String text = "";
        // A null item leaves text empty, so the method returns "" and not a formatted listening_to
        // string.
        if (item != null) {
            text = item.title;
            // Without a title, the URI alone becomes the text and the metadata and remote-URI
            // steps are skipped; if the URI is also empty, the result is "".
            if (text == null || text.length() == 0) {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                // The third metadata slot is filled from item.year, under the local name genre.
                String genre = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                // Each part after the first gets a ", " prefix only when an earlier part was
                // written, so no leading comma appears. For example, title "Song", empty album,
                // artist "Band" and year "1999" give "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasGenre)
                {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasGenre) {
                            text += ", " + genre;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasGenre) {
                            text += ", " + genre;
                        }
                    }
                    else if (hasGenre) {
                        text += genre;
                    }
                    text += ")";
                }
                // A remote item's URI follows the title after a single space even when metadata
                // was added. For example, "Song (Band)" with URI "u" becomes "Song (Band) u".
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }

        // Callers test for the empty result with length() == 0 and then fall back to a
        // listening_to string built from the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Set the selected track as the ringtone, notification sound, or alarm sound,
     * asking for the storage permission first if needed.
     */
    private void setAsMedia(int ringtoneType, int trackIndex) {

        // The type and index are stored before the permission check because a grant arrives later
        // in onRequestPermissionsResult, which reads pendingIndex. ringtoneType also serves as the
        // permission request code, so it has to stay 1, 2 or 3 to match the cases there.
        pendingRequest = ringtoneType;
        pendingIndex = trackIndex;
        // With the storage permission already granted, the else branch calls setRingtone directly.
        // Otherwise the user is asked, with or without an explanation first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            { // Explain why we need the permission.
                // OK requests the permission with pendingRequest as the request code. Cancel and
                // dismissal both clear the pending pair, so a stale index is never used later.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio71290.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);

                                        break;

                                    // showConfirmDialog gives OK and Cancel the same click
                                    // listener, so any button other than BUTTON_POSITIVE lands
                                    // here and abandons the request.
                                    default:
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            // A back press or an outside tap goes to the cancel listener and not
                            // the click listener, so the pending pair is cleared here as well.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingIndex = -1;
                            }
                        }
                );
                // Returning here keeps the plain permission request below from running alongside
                // the one the dialog may issue.
                return;
            }

            // Request the permission as we don't yet have it, and are allowed to.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
        }
        else
        {
            // Type codes map to RingtoneManager types: 1 is the ringtone, 2 the notification sound
            // and 3 the alarm. Any other value sets nothing but still clears the pending pair.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // No callback follows the direct path, so the pending pair is cleared at once.
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Initiate loading the playlist file.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {

        // Asks Radio71290_PlaylistManager, started as a service, to load the saved JSON playlist.
        // The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver.
        final Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.action.LOAD",
                null,
                this,
                Radio71290_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71290_playlist.json");
        // The caller chooses the age limit. onCreate passes a day, or 0 while track info is shown
        // or being fetched, and onRestart passes a day.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);

    }

    /**
     * Show the track info dialog with the provided info.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {

        // Runs from a task listener. Clearing infoTask and pendingItem first means
        // onSaveInstanceState stops saving a pending fetch and the wait dialog's cancel handler
        // finds nothing to cancel.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // The dialog work is posted to handler, which was created with the activity, so it
            // runs on that thread whichever thread delivers the info. With no handler, nothing is
            // shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed, not just dismissed, before the info dialog
                    // opens. showDialog(3) therefore builds a fresh wait dialog and runs
                    // onPrepareDialog again on the next request.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // A new info dialog starts at the top. onPrepareDialog scrolls to
                    // trackInfoScrollY, and rotation restores a saved value into it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the item URI differs from
                    // lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            (isNewBadHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fill the values shown by the track info dialog.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {

        String description;
        // Info that is null, or that is the object StreamInfo.empty() returns, gets the bare item
        // title and a blank status text. The test is a reference comparison.
        if (info != null && info != StreamInfo.empty())
        {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // A song title from the stream goes under the item title after a blank line. For
                // example, "Station" and "Tune" give "Station", an empty line, then "Tune".
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // The status text has five lines: online or offline (from status being non-zero),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            description =
                    getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            description = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
        // The description comes from the item itself.
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Set the shuffle mode for the current and/or next playlist.
     *
     * @param mode The new shuffle mode.
     * @param announcement If non-null, display this toast message to confirm the new shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announcement) {

        // The mode goes to the displayed playlist and to the service's playlist (these may be the
        // same object). It is then saved under PLAYLIST_MODE, which getShuffleMode reads before
        // any playlist value.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        Playlist nextPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (nextPlaylist != null) {
            nextPlaylist.shuffleMode = mode;
        }

        final SharedPreferences shufflePrefs = getPrefs();
        if (shufflePrefs != null) {
            final SharedPreferences.Editor prefsEditor = shufflePrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after already sees
                // the new mode.
                prefsEditor.commit();
            }
        }

        // The menu items pass null, so only the shuffle indicator button shows a toast.
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Set the repeat mode for the current playlist and audio service.
     *
     * @param mode The new repeat mode.
     * @param announcement If non-null, display this toast message to confirm the new repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {

        // The service gets the mode through setRepeatMode, while the playlist field is set
        // directly. The name is then saved under REPEAT_MODE in the same preferences file as the
        // shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        final SharedPreferences repeatPrefs = getPrefs();
        if (repeatPrefs != null) {
            final SharedPreferences.Editor prefsEditor = repeatPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Show a confirmation dialog.
     *
     * @param message The message string to show.
     * @param clickListener The click listener for the buttons.
     * @param cancelListener The cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one click listener, which tells them apart by the which argument. The
        // cancel listener covers only back presses and outside taps.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();

    }

    /**
     * Update the visibility of the pause and play buttons.
     */
    private void updatePlayPauseButtons(boolean isInitializing) {

        // The pause button shows, and play hides, only when the argument is true and the current
        // playlist is the one in the service. Callers pass whether the service is playing, so a
        // paused or stopped service shows play.
        boolean isPlaying = isInitializing && isPlayingCurrentPlaylist(); // Transitioning to playing state
        // Each button is looked up on first use and then cached in its field. A missing view
        // leaves that button untouched.
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the cached local file exists.
     */
    private boolean localFileExists(String path) {
        // The result is false while the cache service is not bound, and for a null or empty path.
        // The service turns the stored name into a full path before the File check.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Returns true if this bad 7.html is different than the last bad 7.html we received.
     */
    private boolean isNewBadHtml(String url) {
        // Any non-null URL that differs from lastBadHtml counts as new, including every non-null
        // URL while lastBadHtml is null. A null URL is never new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Special permission "Modify system settings" is needed to set ringtones, notifications etc.
     *
     * @param ringtoneType The same type as in setAsMedia().
     * @param trackIndex The same index as in setAsMedia().
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {

        // The type and index are kept because the user leaves for a system screen, and
        // onActivityResult with code 50 calls setAsMedia again with this pair once access is
        // granted.
        pendingRequest = ringtoneType;
        pendingIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for changing system settings, scoped to
                                // this package's URI. The request code 50 must match the check in
                                // onActivityResult.
                                startActivityForResult(
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:com.mivorio.dev396765.app385832")),
                                        50);
                                break;

                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                }
        );

    }

    /**
     * Bring the audio service's playlist in line with the given playlist and hand it to the service.
     */
    private void syncServicePlaylist(Playlist playlist) {

        // Does nothing unless both the service and the given playlist exist. With a null service
        // playlist, the index step is skipped and the list is handed over directly.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list already matches currentPlaylist, the index step is
                // skipped. When it matches neither currentPlaylist nor the given list, the method
                // returns without handing anything over, so the service keeps its own list.
                if (!serviceList.matches(currentPlaylist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    // The service index is trusted only if it points at the service's current
                    // item. Otherwise the player's item is looked up in the new list, first as an
                    // item and then by URI, and a null player item gives -1.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Synchronize playlist index
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            trackIndex = playlist.indexOf(playerItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(playerItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // Only a valid index is applied. -1, or an item not found in the list, leaves
                    // the playlist's own current index as it was.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the list rows can show the service's state.
                playlist.playbackState = audioService.getState();
            }
            // The hand-over also happens when the service list matched currentPlaylist, because
            // only the index step depends on that test.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /** Show a brief message to the user. */
    private void showToast(String message) {

        if (message != null && message.length() > 0)
        {
            // A single Toast is made once and reused, so a new message replaces the one showing
            // instead of queueing behind it. Null or empty messages are ignored.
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
     * Set the text and tint colors of the player controls.
     *
     * @param vibrantColor The color to use, or -1 to derive it from the toolbar theme.
     */
    private void applyColors(int vibrantColor) {

        // textColor defines the foreground color
        if (vibrantColor == -1) {
            // -1 means to derive the text color from the toolbar theme. If no toolbar theme is set
            // (id 0), textColor keeps its previous value, which starts as the field's initial
            // constant.
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            textColor = vibrantColor;
        }
        // tintColor is based on the toolbar color, qualified by textColor
        tintColor = textColor;
        final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            // SRC_IN replaces the icon's own color with textColor and keeps its shape from the
            // icon's alpha. The same filter is used for the play, pause and stop icons.
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Make the selected track the default ringtone, notification sound, or alarm sound.
     *
     * @param trackIndex The index of the track to use.
     *
     * @param ringtoneType The type of ringtone. One of RingtoneManager.TYPE_*.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        // Checks run in order: storage mounted, playlist present, valid index with an item, item
        // not a live stream, and for the ringtone type a phone radio. Only when all pass does
        // SetRingtoneService start, and it reports back through SetRingtoneReceiver.
        if (isStorageMounted())
        {
            if (currentPlaylist != null) {
                // An out-of-range index gives a null item and the could-not-get-item toast, with
                // no exception.
                AudioItem item = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getMediaTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only the ringtone type is blocked on devices without telephony.
                        // Notification and alarm sounds still go ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Set the ringtone in a background service.
                        Intent ringtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        // The service gets the item itself, the playlist folder for finding its
                        // file, and the RingtoneManager type.
                        ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else // external storage not mounted
        {
            // getMediaTypeName throws for anything but the three RingtoneManager types. Callers
            // here always pass one of those constants.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /** Set the displayed playback time.
     *
     * @param timeString The new time string to display. */
    private void setTimeText(String timeString) {

        // The view is found on first use and cached. If it is missing, the call does nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeString);
        }
    }

    /** Start or resume playing the audio track.
     *
     * @param trackIndex The index to begin playing.
     */
    private void playTrack(int trackIndex) {

        if (currentPlaylist != null) {
            // The index is set on the playlist before the hand-over, so the service sees the
            // chosen track as current when it gets the list.
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist. Nothing starts when there is no
        // adapter or item, or when the service is not yet connected. recyclerView must already be
        // set by onCreate.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) { // Start or restart playback
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", trackIndex);
            // The play request goes through startService with the track index as an extra, so the
            // service keeps running apart from this activity's binding.
            startService(playIntent);

            // updatePlaybackUi sets the title only while trackTitleView is null. Clearing it makes
            // the next update show the new track's title.
            trackTitleView = null; // Force re-find by updatePlaybackUi()

            // Bind to the service
            if (!serviceConnected) {

                // When not yet connected, the same intent is used to bind and the UI refresh is
                // left to onServiceConnected. serviceBinding tells onStart not to bind again and
                // tells onStop to unbind.
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /** Set the displayed track title or status.
     *
     * @param statusTitle The new title or status to display. */
    private void setTrackTitle(String statusTitle) {

        // statusText is kept even when the view is missing. onSaveInstanceState saves it, and the
        // state receiver compares it with the no_track string.
        statusText = statusTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusTitle);
        }
    }

    /** Tracks the app id of this app. */
    int themeId = -1;

    /** The request code of a deferred ringtone request. */
    private int pendingRequest = -1;

    /** The track index of a deferred ringtone request. */
    private int pendingIndex = -1;

    /** Defines the next audio player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** For showing brief toast messages. */
    private Toast toast = null;

    /** The color for text images. See {@link #applyColors(int)}. */
    private int textColor = -536870913;

    /** The color for vector images. See {@link #applyColors(int)}. */
    private int tintColor = -536870913;

    /** The current service connection and binding states. */
    private boolean serviceConnected = false;
    /**
     * serviceBinding stays true after the connection completes and is reset only in onStop.
     * onStart therefore binds once per start, and onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;

    /** Whether the context menu items are shown. */
    private boolean showRingtoneMenu = false;
    /**
     * The same flags decide whether an item is added in onCreateTrackContextMenu and whether it is
     * acted on in onContextItemSelected. With these initial values, only Track info and Share are
     * offered.
     */
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    /**
     * When true, onCreateOptionsMenu forces the share item into the action bar; when false it
     * removes the item.
     */
    private boolean showShareAction = true;

    /** Handle a broadcast when playback state or position changes. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Handle events from SetRingtoneService. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Handle broadcasts from the PlaylistManager. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** For receiving local broadcasts. */
    private LocalBroadcastManager localBroadcastManager;

    /** The background task for updating the cache status on the player UI. */
    private CacheUpdateTask cacheUpdateTask;

    /** The audio service currently in use. */
    private AudioService audioService;

    /** The audio cache service currently in use. */
    private AudioCacheService audioCacheService;

    /** Whether the cache is bound. */
    private boolean cacheBound;

    /** Tells whether the track info is currently being displayed. Used to restore after screen rotation. */
    boolean showingTrackInfo;
    /** The values to show in the current info dialog view. */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /** For accessing the track info dialog. */
    private View trackInfoView;

    /** The scroll location of the track info for restoring screen rotation. */
    int trackInfoScrollY;

    /** The task to fetch the track info on a background thread. */
    TrackInfoTask infoTask;
    /** The item we are fetching info about. */
    AudioItem pendingItem;
    /** The last bad 7.html URL. */
    volatile String lastBadHtml;

    /** Whether the playlist is expanded from a feed. */
    private boolean playlistExpandable;

    /** Whether to automatically start playing the first track. */
    private boolean pendingAutoPlay;

    /** Whether we have an orientation change in progress. */
    private boolean configChanging;

    /**
     * Assigned in onCreate before onStart registers any receiver. playTrack, the state receiver
     * and onClick use it without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to scroll to the saved list position and to read the first fully visible row when
     * saving it.
     */
    protected LinearLayoutManager layoutManager;

    /** The refresh action item being updated. */
    private MenuItem refreshItem;

    /** Whether to start the refresh animation once the refresh action is ready. */
    private boolean startProgressWhenReady;
    /**
     * Set for expandable playlists. onCreateOptionsMenu keeps the refresh item only while this is
     * true and removes it otherwise.
     */
    private boolean needRefreshAction;

    /** The playlist we're currently playing/displaying */
    private Playlist currentPlaylist;

    /** Shared background info task. */
    private TrackInfoTask infoLoader;

    /** For displaying playback progress. */
    private SeekBar seekBar;

    /** For displaying the current time while playing or 0:00 with no track. */
    private TextView timeCurrentView;

    /**
     * Cleared in playTrack and onStop, so the next lookup finds the view again and the title is
     * refreshed.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The last title or status passed to setTrackTitle, kept across rotation through the saved
     * instance state.
     */
    private String statusText;

    /** The toolbar color. */
    private int toolbarColor;

    /** Keeps the displayed playback position up to date while playing. */
    private Runnable progressUpdater = new Runnable() {

        // Reschedules itself every second, but only while the service reports playing, so pausing
        // or stopping ends the chain. It posts on seekBar if one exists, otherwise on
        // timeCurrentView.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int posn = audioService.getPosition();
                    // A position of -1 means no position, so the time shows "0:00" and the seek
                    // bar is given -1 as is.
                    if (posn != -1) {
                        seekBar.setProgress(posn);
                        setTimeText(TimeFormatter.format(posn));
                    }
                    else {
                        seekBar.setProgress(posn);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L); // Reschedule to update
                    }
                }
                else {
                    int posn = audioService.getPosition();
                    if (posn != -1) {
                        setTimeText(TimeFormatter.format(posn));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar, timeCurrentView must be set for the loop to
                        // continue. updatePlaybackUi starts the loop only when that view exists.
                        timeCurrentView.postDelayed(progressUpdater, 1000L); // Reschedule to update
                    }
                }
            }
        }
    };

    /**
     * Handle connection of audio service. See {@link #onStart()}.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Get the audio service binder
            final ServiceBinder binder = (ServiceBinder) service;
            // The binder keeps a reference to the service, and the cast fixes the type this
            // activity uses for every control call.
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;

            // The UI is refreshed at once so a track already playing before this launch shows its
            // title, time and buttons.
            updatePlaybackUi(); // Update the UI to reflect the state before we finished launching
            // A paused current playlist starts the blinking time display straight after
            // connection, as the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) { blinkTimer.start(); }
            }

            if (currentPlaylist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                // If the service already holds a non-empty list that is the same as ours, its
                // object is adopted. The adapter and the service then share one instance and see
                // each other's index changes. Otherwise our list is handed to the service.
                if (serviceList != null && serviceList.size() != 0)
                { // Service is already running with a list
                    if (currentPlaylist.isSameAs(serviceList))
                    {
                        currentPlaylist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A track index from the launch intent takes priority over pendingAutoPlay. It is
                // reset to -1 so a later rebind does not start it again. With no currentPlaylist
                // yet, refreshList handles auto-play once the list arrives.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared. The audioService reference stays until onDestroy, so calls
            // made after a disconnect still reach the old object.
            serviceConnected = false;
        }
    };

    /**
     * Handle connection of the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Get the audio cache service binder
            final ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's reference like the audio service, and cacheBound
            // records the connection.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Each connection sets the cache file to audio_cache.dat and then requests a merge and
            // delete for this activity's own cache file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Radio71290_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            // infoLoader is dropped along with the cache connection.
            infoLoader = null;
        }
    };

    /** Blinks the time display while playback is paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null) {
                // Each tick flips the time view between visible and invisible. Every place that
                // stops the timer also sets the view VISIBLE, because the timer may stop during an
                // invisible phase.
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The phase for the next tick; true shows the time view.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so posted work runs on the thread that created the activity.
     */
    private final Handler handler = new Handler();

    /** The display rotation when the activity was created. */
    private int displayRotation = -1;

    /** The index of the track to start playing after connecting to the audio service. */
    private int autoPlayTrack = -1;

    /** Get a human-readable media type such as "ringtone". */
    private String getMediaTypeName(int ringtoneType) {

        // Maps a RingtoneManager type to a display string. For example, TYPE_ALARM gives the
        // alarm_sound string, and any other value throws IllegalArgumentException before getString
        // runs.
        int typeName = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));

        }
        return getString(typeName);

    }

    /**
     * Get the event name for analytics.
     */
    private static String analyticsEvent() {
        // Lower-cases "Radio" and appends a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts the service intent to update the playlist.
     */
    private void startPlaylistExpand() {

        // Starts the expand through the application context. The result arrives as a
        // PLAYLIST_EXPANDED broadcast or as an ERROR broadcast carrying an ERROR_EXPANDING status.
        final Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio71290_PlaylistManager.class
        );
        // An empty playlist carrying this screen's name, shuffle mode, repeat mode OFF and owner
        // class is published as the manager's current playlist before the service is started.
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio71290/radio_playlist_38";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio71290_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // The four resource arrays describing the tracks go by resource id. The manager is also
        // told to save the expanded list to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71290_track_files);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71290_track_titles);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71290_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71290_track_types);
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71290_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation stops when the expanded or error broadcast arrives, and in onStop.
        startRefreshAnimation();

    }

    /**
     * Initialize track list.
     */
    private void refreshList() {

        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both listeners, and later calls
        // only swap its playlist, so the scroll position and layout manager stay.
        if (recyclerView.getAdapter() == null)
        {
            final TrackListAdapter adapter = new TrackListAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_radio71290);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Rows are scrolled back to the position saved by saveListPosition.
        restoreListPosition();

        // Auto-play needs both the playlist and the connected service. Until then
        // onServiceConnected carries it out.
        if (currentPlaylist != null && audioService != null)
        {
            if (autoPlayTrack >= 0) {
                boolean isPlayingSameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                // A track starts only if the service is stopped, or paused on another list.
                // Playback already running, or paused on this list, is left alone, but
                // autoPlayTrack is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean isPlayingSameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSameList)) {
                    playTrack(0);
                }
            }
            else { return; }

            pendingAutoPlay = false;
        }
    }

    /**
     * Returns the shared preferences for the audio settings.
     */
    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes. The list position goes to
        // getPreferences instead, which is private to this activity.
        return getSharedPreferences("com.mivorio.dev396765.app385832.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored mode is the starting default.
        final SharedPreferences shufflePrefs = getPrefs();
        // The stored mode wins. Without one, the current playlist's mode is used, then the
        // service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        final String storedMode = (shufflePrefs != null) ? shufflePrefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode defaultResult = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (defaultResult == null) {
            if (currentPlaylist != null) {
                defaultResult = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                defaultResult = audioService.getShuffleMode();
            }
            else {
                defaultResult = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultResult;
    }

    /**
     * Scroll list to same location as last time activity was used.
     */
    private void restoreListPosition() {

        final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // With nothing saved, the list scrolls to row 0.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save current list position.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as
            // with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        // The playlist's playback state name and current index are saved with the
                        // scroll position in the same commit.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Return true if the audio service is running a playlist and the current playlist is running in that service.
     */
    private boolean isPlayingCurrentPlaylist() {

        // isSameAs is called with whatever the service holds, which may be null before any
        // playlist is handed over.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());

    }

    /**
     * Returns true if the app can modify system settings.
     */
    private boolean canWriteSettings() {
        // Before Android M (API 23) system settings need no runtime grant, so the check passes
        // without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE. A missing TelephonyManager counts
     * as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns true if the external storage is mounted.
     * */
    private static boolean isStorageMounted() {

        // Only MEDIA_MOUNTED counts, so read-only or absent external storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    /** Start the refresh button animation, or set the flag to do so when the button is ready. */
    private void startRefreshAnimation() {
        boolean performPendingSetup;

        // If the refresh item exists, its action view is expanded now and the flag is cleared.
        // Otherwise the flag asks onCreateOptionsMenu to start the animation once the item is
        // created.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            performPendingSetup = false;
        }
        else {
            performPendingSetup = true;
        }
        startProgressWhenReady = performPendingSetup;

    }

    /** Stop the refresh action button animation, or clear the flag to do so when the action is ready. */
    private void stopRefreshAnimation() {

        // The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
        // start an animation that has already ended.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Show the current track title, time and buttons if this playlist is playing.
     */
    private void updatePlaybackUi() {

        // Nothing changes unless the service is playing the displayed playlist, so another
        // screen's playback does not overwrite this UI.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the cached view is null. playTrack and onStop
                // clear it to force a refresh, and the NOW_PLAYING broadcast covers later changes.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTitle());
                }
                int posn = audioService.getPosition();
                setTimeText(posn != -1 ? TimeFormatter.format(posn) : "0:00");
                // The updater is removed before it is posted again, so repeated calls keep one
                // chain of one-second updates and never two.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            // The argument is the service's playing flag, so a paused or stopped service shows the
            // play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Registered with LocalBroadcastManager in onStart for the state, now-playing text, position,
     * track-change and error broadcasts, and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handle an incoming broadcast.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored while the service is playing a playlist other than the
            // displayed one.
            if (!Radio71290.this.isPlayingCurrentPlaylist()) { // The user is listening to a different playlist.
                return;
            }

            // The state extra must name an AudioService.PlaybackState constant. A null or unknown
            // name makes valueOf throw inside the receiver.
            if ("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED".equals(action)) { // Playback state has changed
                final String stateString =
                        intent.getStringExtra("com.mivorio.dev396765.app385832.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button at once and resets the seek bar and time to
                    // zero, stopping any pause blink.
                    case Preparing:
                        if (Radio71290.this.audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        Radio71290.this.updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up here if not cached, then set to zero with the
                        // time. The title is blanked unless it already reads no_track.
                        if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setTimeText("0:00");
                        Radio71290.this.updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the title and time, which also restarts the one-second
                        // updater, and stops any pause blink.
                        Radio71290.this.updatePlaybackUi();
                        Radio71290.this.updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        Radio71290.this.updatePlayPauseButtons(false);
                        // Paused blinks the time display until a later state or onStop stops the
                        // timer.
                        if (blinkTimer != null) { blinkTimer.start(); }
                        break;

                    default:
                        break;
                }
                // Rows are refreshed after every state broadcast so per-track indicators follow
                // the playback state.
                RecyclerView.Adapter adapter =  Radio71290.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED".equals(action)) { // Update the display
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when missing and updates the seek bar,
                    // if any, and the time text.
                    final int posn = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(posn);
                    setTimeText(TimeFormatter.format(posn));
                } else {
                    final int posn = intent.getIntExtra("com.mivorio.dev396765.app385832.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(posn));
                }
            }

            else if ("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Title has changed
                String text = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track string instead of a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // While the service is stopped and the title is not no_track, the new text
                    // becomes blank, so the title line stays empty after stopping.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // They have stopped playing, so set title to blank rather than showing previous title
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app385832.broadcast.ERROR".equals(action)) { // A fatal error occurred. Display it in the status area.
                // Only ERROR reaches this branch, since TRACK_CHANGED fails the first test. A null
                // message leaves the title unchanged.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app385832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handle events from SetRingtoneService.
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
     * Handle broadcasts from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handle an incoming broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // isPlayingSameList is computed before currentPlaylist is replaced, so it compares the
            // service's list with the previous playlist. A service with no list counts as the same
            // list.
            if ("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { // Playlist manager loaded an existing list

                final boolean isPlayingSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static current playlist. If it is
                // null, the broadcast changes nothing.
                Playlist restoredPlaylist = Radio71290_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    currentPlaylist = restoredPlaylist;
                    // Loaded lists always get repeat mode OFF, and their shuffle mode comes from
                    // getShuffleMode.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    // The list is synced into the service and shown, then written back through the
                    // manager so the next visit finds it.
                    savePlaylistState(); // Save current playlist for next visit
                    if (isPlayingSameList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    // The UI is refreshed and the pause blink restarted, since the adopted list
                    // may be the one the service is paused on.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) { blinkTimer.start(); }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // Do initial expansion
                // With no saved list to load, the first expansion starts from the resource arrays.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Works like the loaded case, but without savePlaylistState, because the expand
                // request already asked the manager to save after expanding.
                final boolean isPlayingSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio71290_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    if (isPlayingSameList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager has no expanded list.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here; PLAYLIST_SAVED is ignored. A status string
                // that is not a PlaylistStatus name makes valueOf throw, and only ERROR_EXPANDING
                // has an effect.
                final String statusCode = intent.getStringExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

    /**
     * Create the dialogs for this activity.
     * @param id The dialog to create.
     * @return The newly-created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // The ids match the showDialog calls: 2 is the track info dialog and 3 the wait dialog.
        // Other ids go to the base class.
        switch(id)
        {
            case 2: // Track info
            {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        { // Close button clicked
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or dismissal stops onSaveInstanceState
                                // from recording the dialog as open, so it is not shown again
                                // after rotation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        { // Dialog dismissed
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case 3: // Waiting for track info
            {
                final ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the wait dialog while a fetch runs cancels the task and
                        // clears pendingItem. Removing the dialog makes the next request build it
                        // anew.
                        if (Radio71290.this.infoTask != null) { // The task is still running
                            Radio71290.this.infoTask.cancel(true);
                            Radio71290.this.infoTask = null;
                            Radio71290.this.pendingItem = null;
                            Radio71290.this.removeDialog(3);
                        }
                    }

                });
                return waitDialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }

        }
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylistState() {

        // The manager saves whatever playlist it holds, so currentPlaylist is published to it
        // before the SAVE intent starts. A null currentPlaylist is published as null.
        final Intent intent = new Intent(
                "com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.action.SAVE",
                null,
                this,
                Radio71290_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev396765.app385832.PlaylistManager.extra.FILENAME", "Radio71290_playlist.json");

        Radio71290_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);

    }

    /**
     * Declares the layout file for the content-specific view.
     */
    @Override
    protected void setContentView() {

        // The layout holds the player-controls stub, the RecyclerView and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);

    }

    /**
     * Provides a friendly name for use in analytics.
     *
     * @return Always "Radio";
     */
    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    /**
     * Provides a friendly name for use in analytics.
     *
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio71290_activity_title);
    }

    private static boolean firstRun = true;

    /**
     * Shared by all instances. isParentReachable asks it with this activity and a fixed key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class is created first, so the layout from setContentView is in place before
        // the lookups below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71290_activity_title);

        // Inflate the player controls.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub becomes the radio controls layout. Setting the inflated id to NO_ID keeps the
        // id declared in that layout on the inflated root.
        if (viewStub != null){
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflatedContent = viewStub.inflate();
            if (inflatedContent == null) { // Didn't inflate
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are wired to onClick here, and onClick also handles the other
        // control ids it checks.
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

        // Prepare the view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme id is computed once per instance. It is used for the app name in share text.
        if (themeId == -1)
        {
            themeId = AppUtils.getThemeId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {

            // A saved info dialog or a saved pending item both mark track info as in progress,
            // which shortens the playlist load's age limit below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title or status is shown again at once, before any service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The launch intent's track index is honoured only on a fresh start, so rotation does
            // not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Load the default playlist
        if (!Radio71290_PlaylistManager.isLoading(this)) {

            // Only when the manager is not already loading: expandable lists go through
            // loadPlaylist, and others are built now from the resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio71290_track_types, R.array.Radio71290_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is a day normally and 0 while track info is shown or being
                // fetched.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio71290/radio_playlist_38";
                final Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this,
                        R.array.Radio71290_track_files,
                        R.array.Radio71290_track_titles,
                        R.array.Radio71290_track_descriptions,
                        R.array.Radio71290_track_types
                );
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                currentPlaylist = tracksBuilder.build();
                refreshList();
            }
        }
        else {
            // A load is already running. On a fresh start the expandable flag is computed here;
            // after rotation it comes from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio71290_track_types, R.array.Radio71290_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh animation starts, or is deferred until the
            // menu exists.
            if (Radio71290_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        /* Save the current rotation */
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only if a display is available; otherwise it stays -1.
            displayRotation = display.getRotation();
        }

        // Theme-based colors apply until onToolbarSwatchReady supplies an accent color.
        applyColors(-1);

    }

    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped if already connected or if a bind is pending. With BIND_AUTO_CREATE
        // the bind also creates the service when needed.
        if (!serviceConnected && !serviceBinding) { // Service not running

            serviceBinding = true;
            final Intent playIntent = new Intent("com.mivorio.dev396765.app385832.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        /* Create the audio broadcast receiver if not already running */
        if (audioServiceReceiver == null) {
            // Each receiver is built and registered only when its field is null. onStop
            // unregisters it and nulls the field, so each start registers each receiver once.
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev396765.app385832.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        /* Create the set ringtone broadcast receiver if not already running */
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev396765.app385832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app385832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        /* Create the playlist manager broadcast receiver if not already running */
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app385832.Radio71290.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        /* Add the current track into the UI */
        updatePlaybackUi();

    }

    /** Clean up anything we initialized in {@link #onStart()}. */
    @Override
    public void onStop() {

        // The base class runs first, and then the work done in onStart is undone in reverse.
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Radio71290_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        // The cache task is cancelled with interruption, and its onPostExecute then skips the list
        // refresh.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding happens for a completed or pending connection; both flags are reset so onStart
        // binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // Stop receiving broadcasts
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

        // The blink stops with the time left visible, and the updater chain is removed so nothing
        // runs while the activity is stopped.
        if (blinkTimer != null) { blinkTimer.stop(); }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // The cached title and seek bar views are dropped, so the next update finds them again.
        trackTitleView = null;

        seekBar = null;

        // The refresh animation is stopped and the deferred start flag cleared.
        stopRefreshAnimation();

    }

    /** Save the list position. */
    @Override
    public void onPause() {

        super.onPause();
        // The scroll position is saved on every pause, the point restoreListPosition reads back
        // from.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Only expandable lists act on restart. An EXPANDED status starts a new expansion and a
        // SAVED status reloads with a one-day age limit; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio71290_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // configChanging is set here and reset in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        // The content ad is reloaded into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handle the save instance for screen rotation, etc.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // A pending item means a fetch was cut off. onCreate restores it and marks track info as
        // in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read only while it shows. Otherwise the last
        // trackInfoScrollY is kept and the key is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The bundle keys must match the ones onCreate reads back.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);

    }

    /** Create the action bar and overflow menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When true, the share item is forced into the action bar with the share icon; when false
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem =  menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Hide action bar icon
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that need it. A deferred animation request
        // starts as soon as the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    /** Process menu item clicks. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                // This item only shows the no_current_track toast and counts as handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before the list is expanded again, so refreshList
                // can restore it after the expanded broadcast.
                saveListPosition();
                startPlaylistExpand();
                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio71290");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }

            // Repeat items are handled only with a playlist present; without one, they fall
            // through to the base class.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                String messageText = "";
                // Share text comes from the service's current title and, for a remote item, its
                // URI. Otherwise it comes from the playlist's current item, and the app name is
                // the last resort.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    // A title equal to the no_track string is not shared, but the remote URI may
                    // still be.
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    messageText = getListeningText(currentPlaylist.getCurrentItem());
                }
                if (messageText.length() == 0)
                {
                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            { // Disable shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            { // Enable shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // The stop action goes to the service by startService. Without a service nothing
            // happens, but the item still counts as handled.
            case R.id.stop:
            {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }
        // Shuffle items leave handled false, so super also gets them.
        return handled || super.onOptionsItemSelected(item);

    }

    /**
     * Process context menu item clicks.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu puts the track index in the item id and the action in the group
        // id. Both are read back here.
        final int actionId = item.getItemId();

        if (actionId != RecyclerView.NO_POSITION)
        {
            final int contextMenuTypeId = item.getGroupId();
            switch (contextMenuTypeId) {
                // Sets the item to fetch and opens the wait dialog; onPrepareDialog for id 3
                // starts the fetch.
                case 6: // Track info
                    if (currentPlaylist != null)
                    {
                        AudioItem contextItem = currentPlaylist.getItem(actionId);
                        if (contextItem != null) { // Show a wait dialog while loading
                            pendingItem = contextItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Ringtone, notification and alarm first check the system-settings permission.
                // With it, they go on to the storage-permission path; without it, the system
                // screen is opened. The codes 1 to 3 match those in setAsMedia.
                case 1: // Ringtone
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            this.setAsMedia(1, actionId);
                        }
                        else {
                            requestWriteSettings(1, actionId);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            this.setAsMedia(2, actionId);
                        }
                        else {
                            requestWriteSettings(2, actionId);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            this.setAsMedia(3, actionId);
                        }
                        else {
                            requestWriteSettings(3, actionId);
                        }
                    }
                    break;

                // Shares the chosen row's listening text, or the app name when that text is empty,
                // and shows a toast when there is no playlist or item.
                case 4: // Share
                    if (showShareMenu) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            // Share details of selected item
                            AudioItem contextItem = currentPlaylist.getItem(actionId);
                            if (contextItem != null) {
                                String messageText = getListeningText(contextItem);
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only downloadable items that are not live streams qualify. A play intent wrapped
                // in a PendingIntent is sent after the download ends, and it carries a load intent
                // so the playlist can be reloaded.
                case 11: // Download and play
                    if (currentPlaylist != null)
                    {
                        AudioItem contextItem = currentPlaylist.getItem(actionId);
                        if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own code from RequestCodes.next().
                            // Intents that match with the same code would be merged by the system
                            // into one PendingIntent.
                            final int requestCode = RequestCodes.next();
                            final Playlist playlist = currentPlaylist;
                            final String title = contextItem.title;

                            // Play intent to send after the track is downloaded
                            final Intent explicitPlayIntent = new Intent(
                                    "com.mivorio.dev396765.app385832.audio.action.PLAY", null, this,
                                    AudioService.class);
                            explicitPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX", actionId);
                            explicitPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                            {
                                explicitPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            explicitPlayIntent.putExtra(
                                    "com.mivorio.dev396765.app385832.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio71290_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                explicitPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.TITLE", title);
                            }
                            Intent playlistManagerIntent = Radio71290_PlaylistManager.createLoadIntent(
                                    this, "Radio71290_playlist.json");
                            explicitPlayIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistManagerIntent, 0));

                            final PendingIntent downloadIntent =
                                    PendingIntent.getService(
                                            this,
                                            requestCode,
                                            explicitPlayIntent,
                                            0
                                    );
                            if (downloadIntent != null)
                            {
                                // A bound cache service downloads at once with the PendingIntent.
                                // Otherwise a DOWNLOAD intent with autoplay on starts the cache
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(contextItem.uri, false, true,
                                            downloadIntent);
                                }
                                else {
                                    final Intent cacheIntent = new Intent(
                                            "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                            contextItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev396765.app385832.extra.AUTOPLAY_INTENT",
                                            downloadIntent);
                                    startService(cacheIntent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio71290");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (currentPlaylist != null)
                    {
                        AudioItem contextItem = currentPlaylist.getItem(actionId);
                        // A plain download uses the same eligibility test, with autoplay off when
                        // it goes through a start intent.
                        if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream())
                        {
                            if (audioCacheService == null) {
                                final Intent cacheIntent = new Intent(
                                        "com.mivorio.dev396765.app385832.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                        contextItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.downloadFile(contextItem.uri);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs the bound cache service and does nothing without it.
                    if (currentPlaylist != null && audioCacheService != null)
                    {
                        AudioItem contextItem = currentPlaylist.getItem(actionId);
                        if (contextItem != null)
                        {
                            audioCacheService.cancelDownload(contextItem.uri);
                        }
                    }
                    break;

                // Both groups play the chosen row through playTrack.
                case 14:
                case 15:
                    // Start or resume playing at this track
                    playTrack(actionId);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio71290");
                    break;

                case 16: // Pause
                    // Pause and stop act only when the row is the current track of the list in the
                    // service, so a menu opened on another row has no effect.
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(actionId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent service =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(actionId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent service =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;

                case 18: // Rewind
                    if (audioService != null && currentPlaylist != null)
                    {
                        // On the playing row, rewind stops playback and resets saved progress to
                        // 0; on any other row it only resets progress. Rows refresh only if
                        // something changed.
                        boolean changed = false;
                        if (currentPlaylist.isSameAs(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(actionId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(actionId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(actionId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete download
                    if (currentPlaylist != null)
                    {
                        AudioItem contextItem = currentPlaylist.getItem(actionId);
                        if (contextItem != null)
                        {
                            // Without a bound cache service, deletion goes through a DELETE
                            // intent; otherwise it is called directly.
                            if (audioCacheService == null) {
                                final Intent cacheIntent = new Intent(
                                        "com.mivorio.dev396765.app385832.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app385832.extra.FROM_URI",
                                        contextItem.uri);
                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.deleteFile(contextItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class and skip the return true below.
                    return super.onContextItemSelected(item);
            }
            return true; // Consume event
        }
        return super.onContextItemSelected(item);

    }

    /** Prepare a dialog for showing. */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {

        super.onPrepareDialog(dialogId, dialog);

        View view;
        View line;
        TextView textView;
        switch (dialogId)
        {
            case 2: // Track info
            {
                // The info dialog is filled only while it is meant to be showing and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) break;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title is replaced by the track_has_no_title string.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }
                view = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, status text, description) shows its
                // heading, divider and text together only when its value is non-empty. Otherwise
                // all three are GONE, so no empty heading is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position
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
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // This picks a fetch path. A stream with a new URL is fetched with ShoutcastInfoTask.
            // Other streams show at once with empty info. Assets are read through an asset file
            // descriptor. Everything else is fetched by StreamInfoTask. Each path ends in
            // showTrackInfo.
            case 3: // Waiting for track info
            {
                final AudioItem item = pendingItem;
                // Without a pending item, the wait dialog is removed by a posted call and the
                // failure is logged to analytics.
                if (item == null) {
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }

                // Live streams are fetched only when their URL is new against lastBadHtml;
                // otherwise the dialog shows with StreamInfo.empty().
                if (item.type.isLiveStream()) {

                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(
                                new TrackInfoTask.Listener() {

                                    @Override
                                    public void onTrackInfo(StreamInfo info) {

                                        showTrackInfo(item, info);

                                    }
                                }
                        );
                        // The running task is stored so a cancel in the wait dialog, or onDestroy,
                        // can stop it.
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Display without fetching info
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                // Asset tracks are read through an asset file descriptor opened from the app's
                // assets under the playlist folder.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
                    infoTask = assetInfoTask;
                    try {
                        String subPath = item.uri;
                        final String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // The folder prefixes the asset path. For example, folder "music" and URI
                        // "a.mp3" give "music/a.mp3", while a null or empty folder leaves the URI
                        // alone, as does a null currentPlaylist.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + subPath : subPath;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ioex) {
                        // An unopenable asset shows the info dialog at once with null info, so
                        // only the title and description appear.
                        ioex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched by URI in a StreamInfoTask. Its listener, like the
                // others, ends in showTrackInfo.
                StreamInfoTask urlInfoTask = new StreamInfoTask(taskListener);
                infoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{item.uri});
                break;
            }

        }
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;

    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Reachability is delegated to the shared ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * The audio service keeps running when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onDestroy() {

        // A running info fetch is cancelled and the pending item dropped, so no dialog is shown
        // for a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // The reference is dropped without unbinding, since onStop has already unbound.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Start playing the clicked track.
     */
    @Override
    public final void onTrackClick(int position) {

        // Negative positions are ignored before playTrack, which would otherwise set them as the
        // playlist index.
        if (position < 0) { // An empty list may have this
            return;
        }
        playTrack(position);

        analyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio71290");

    }

    /**
     * Define the context menu to display.
     *
     * @param menu The menu object to populate for the current context menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

        // No menu is built for a missing playlist or an invalid index, so the selection handler
        // never sees such an index from this menu.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(trackIndex))
        {
            return;
        }
        AudioItem selectedTrack = currentPlaylist.getItem(trackIndex);
        if (selectedTrack != null) {
            menu.setHeaderTitle(selectedTrack.title);
            // Every item uses the track index as its id and the action code as its group.
            // onContextItemSelected relies on this layout.
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (showRingtoneMenu && hasTelephony()) {
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }


    /**
     * Handler for one of the player buttons.
     *
     * @param v The button that was pressed.
     */
    @Override
    public void onClick(View v)
    {
        // Ids are compared one by one; views with other ids do nothing.
        if (v == null) {
            return;
        }
        final int id = v.getId();

        if (id == R.id.play) { // Start or resume playing the audio track
            if (audioService != null) {
                // The current playlist is handed over again before each play, with its current
                // index, or 0 without a playlist, as the track to start.
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.TRACK_INDEX",
                        (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
                playIntent.putExtra("com.mivorio.dev396765.app385832.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio71290");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null) {
                final Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null) {
                final Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list, previous and next go to it as service actions.
            // Otherwise only the local index moves and the rows refresh, with a toast when there
            // is no playlist.
            if (isPlayingCurrentPlaylist()) {
                final Intent service = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(service);
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }

        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist()) {
                final Intent service = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(service);
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads getShuffleMode, so the saved preference decides the current state
            // before any playlist value.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) { // Enable shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else { // Disable shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // A null repeat mode counts as OFF. Each tap moves OFF to one track, one track to all
            // tracks, and all tracks back to OFF, with a toast for each.
            Playlist.RepeatMode repeatMode = (currentPlaylist != null && currentPlaylist.repeatMode != null)
                    ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Result of the storage permission request made in {@link #setAsMedia(int, int)}.
     * <p/>
     * If the request is cancelled, the result arrays are empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the type code passed by setAsMedia. An empty grantResults array, as
        // on cancellation, sets nothing.
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes handled by the base
        // class.
        pendingRequest = -1;
        pendingIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the "Modify system settings" screen
        if (requestCode == 50)
        {
            // After the system screen, a granted permission sends the saved pair back through
            // setAsMedia, which may now ask for storage access. A refusal discards the pair.
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingIndex != -1) {
                    setAsMedia(pendingRequest, pendingIndex);
                }
            }
            else {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }
        // The base class also receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int accentColor)
    {
        // A background of -1 leaves the controls' background as it was. The accent goes to
        // applyColors, where -1 means to use the theme colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    /**
     * Updates the cache status of the playlist items in the background.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The activity whose playlist and services the background pass reads; it must be set
         * before the task runs.
         */
        Radio71290 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Brings the cache service's records in line with files on storage and with playback,
            // and returns whether anything changed so onPostExecute can refresh the rows.
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageReadable();
                // downloadQueued holds NetworkState.isConnected(); queued downloads are started
                // only while it is true.
                boolean downloadQueued = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared with each row
                    // instead of the service's current item.
                    AudioItem playingItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded loses that mark when storage is
                                // unreadable or the file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.localFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.localFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items start downloading when connected, if downloadable
                                // and not live. PLAYING or STREAMING marks on items not playing
                                // become STOPPED.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Any other state skips the
                            // update through continue.
                            if (playingThisList && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded-file checks run, and an
                    // unchanged record skips to the next row.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.localFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.localFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed as the task result and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows refresh only for an uncancelled task that changed something, and only while the
            // activity still has its RecyclerView.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
