package com.mivorio.dev396765.app385832;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with a current index that moves by the shuffle and repeat modes.
 * The screens build one from their track arrays (PlaylistBuilder.fromResources), the playlist
 * managers rebuild it with expanded tracks (addTracks) and keep it as JSON (PlaylistLoader).
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the list moves on: the user asked for it (MANUAL), or the current track ended (AUTOMATIC). */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** Where the tracks come from: AUTOMATIC is the screen's own track arrays. */
	public enum PlaylistSource { AUTOMATIC }

	/** Stable per screen; the same in the screen's list and the manager's expanded or loaded copy. */
	public String id;
	public String name;
	public String title;
	/** Asset sub-folder of the asset tracks: the path is folder + "/" + uri when folder is set. */
	public String folder;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Copied from the audio service by the screens, so the list can show the current row's state. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/** Metadata the managers copy from the old list into the expanded one. */
	public String description, author, imageUrl, artwork, album, artist, link, category, creator, image,
			genre, info, options, annotation;

	private final List<AudioItem> items;
	private int currentIndex;
	/** The play order in SHUFFLE mode: shuffleOrder[k] is the index played k-th. Made when first needed. */
	private int[] shuffleOrder;

	Playlist(List<AudioItem> items)
	{
		this.items = items;
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * True when the screen's tracks include a live stream. Such a list is loaded from its saved
	 * JSON, and expanded by the manager when that fails; otherwise it is built at once.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		int count = Math.min(types.length, resources.getStringArray(filesResId).length);
		for (int i = 0; i < count; i++)
		{
			if (AudioItem.Type.parse(types[i]).isLiveStream())
				return true;
		}
		return false;
	}

	/** Called by the screens before they compare their list with the service's; nothing to set up here. */
	public static void prepare()
	{
	}

	public int size()
	{
		return items.size();
	}

	/** The item at index, or null when there is none. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * Moves back one track in the play order. On the first track it wraps to the last with
	 * ALL_TRACKS and stays otherwise; with no current track it goes to the last.
	 */
	public void previous()
	{
		int count = items.size();
		if (count == 0)
		{
			currentIndex = -1;
			return;
		}
		int position = positionOf(currentIndex);
		if (position > 0)
			currentIndex = indexAt(position - 1);
		else if (position == -1 || repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = indexAt(count - 1);
	}

	/**
	 * Moves on one track in the play order. An AUTOMATIC advance stays on the track with
	 * ONE_TRACK. After the last track it wraps to the first with ALL_TRACKS; otherwise a MANUAL
	 * advance stays and an AUTOMATIC one leaves no current track (-1), so playback ends.
	 */
	public void next(AdvanceMode mode)
	{
		int count = items.size();
		if (count == 0)
		{
			currentIndex = -1;
			return;
		}
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return;
		int position = positionOf(currentIndex);
		if (position + 1 < count)
			currentIndex = indexAt(position + 1);
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = indexAt(0);
		else if (mode == AdvanceMode.AUTOMATIC)
			currentIndex = -1;
	}

	/** The index played at position of the play order. */
	private int indexAt(int position)
	{
		return shuffleMode == ShuffleMode.SHUFFLE ? getShuffleOrder()[position] : position;
	}

	/** The position of index in the play order, -1 for an invalid index. */
	private int positionOf(int index)
	{
		if (!isValidIndex(index))
			return -1;
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return index;
		int[] order = getShuffleOrder();
		for (int position = 0; position < order.length; position++)
		{
			if (order[position] == index)
				return position;
		}
		return -1;
	}

	private int[] getShuffleOrder()
	{
		if (shuffleOrder == null)
		{
			// Fisher-Yates: every order of the tracks is as likely as any other.
			Random random = new Random();
			shuffleOrder = new int[items.size()];
			for (int i = 0; i < shuffleOrder.length; i++)
			{
				int j = random.nextInt(i + 1);
				shuffleOrder[i] = shuffleOrder[j];
				shuffleOrder[j] = i;
			}
		}
		return shuffleOrder;
	}

	/** The first index of an item that is the same track as item, -1 if none. */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	/** The first index of an item with this uri, -1 if none. */
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	/** The uri of the item at index: the key of its entry in the audio cache. */
	public String getUri(int index)
	{
		return items.get(index).uri;
	}

	/** The same playlist: the same id, though perhaps another copy of it. */
	public boolean isSameAs(Playlist other)
	{
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/** This very object. */
	public boolean matches(Object other)
	{
		return other == this;
	}

	private String[] getMetadata()
	{
		return new String[] {description, author, imageUrl, artwork, album, artist, link, category, creator,
				image, genre, info, options, annotation};
	}

	private void setMetadata(String[] m)
	{
		description = m[0]; author = m[1]; imageUrl = m[2]; artwork = m[3]; album = m[4]; artist = m[5];
		link = m[6]; category = m[7]; creator = m[8]; image = m[9]; genre = m[10]; info = m[11];
		options = m[12]; annotation = m[13];
	}

	/**
	 * Builds a playlist: on a screen from its four track arrays, in a manager from the arrays it
	 * expands. The manager runs it on its worker thread and may cancel it from the main thread.
	 */
	public static class PlaylistBuilder
	{
		public String id;
		/** The screen's stable playlist name; when set, it becomes the playlist's id. */
		public String name;
		public String ownerClassName;
		public String title;
		public String folder;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description, author, imageUrl, artwork, album, artist, link, category, creator, image,
				genre, info, options, annotation;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		/** The screens' builder; fromResources reads the tracks with the context it is given. */
		public PlaylistBuilder(Context context)
		{
		}

		/** The managers' builder for the expanded copy of the playlist with this id. */
		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds a track for each file, with the title, description and type word at the same
		 * index. Stops adding once cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			started = true;
			running = true;
			try
			{
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
							AudioItem.Type.parse(at(types, i))));
				}
			}
			finally
			{
				running = false;
			}
			return this;
		}

		private static String at(String[] values, int i)
		{
			return i < values.length ? values[i] : null;
		}

		/** The playlist, even when cancelled: the managers check isCancelled() afterwards. */
		public Playlist build()
		{
			started = true;
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = TextUtils.isEmpty(name) ? id : name;
			playlist.name = name;
			playlist.title = title;
			playlist.folder = folder;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.setMetadata(new String[] {description, author, imageUrl, artwork, album, artist, link,
					category, creator, image, genre, info, options, annotation});
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		/** Adding tracks right now. */
		public boolean isRunning()
		{
			return running;
		}

		/** Not started yet, nor cancelled. */
		public boolean isPending()
		{
			return !started && !cancelled;
		}
	}

	/**
	 * Saves a playlist with its save time as JSON in the app's files, and loads it back. Setting
	 * state to CANCELLED from another thread stops a load.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Reads the file; a missing one is a FileNotFoundException. */
		public void load(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			try
			{
				JSONObject json = new JSONObject(read(context.openFileInput(filename)));
				timestamp = json.getLong("timestamp");
				JSONArray tracks = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++)
				{
					if (state == LoaderState.CANCELLED)
						return;
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist p = new Playlist(items);
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.title = json.optString("title", null);
				p.folder = json.optString("folder", null);
				p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray metadata = json.getJSONArray("metadata");
				String[] m = new String[metadata.length()];
				for (int i = 0; i < m.length; i++)
					m[i] = metadata.isNull(i) ? null : metadata.getString(i);
				p.setMetadata(m);
				playlist = p;
				finish(LoaderState.FINISHED);
			}
			catch (JSONException | IllegalArgumentException e)
			{
				finish(LoaderState.FAILED);
				throw new IOException(filename + ": " + e.getMessage(), e);
			}
			catch (IOException e)
			{
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** The loaded playlist (null before a load has finished). */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		/** Writes the playlist with the current time as its save time. */
		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			try
			{
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				if (playlist.source != null)
					json.put("source", playlist.source.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				JSONArray metadata = new JSONArray();
				for (String value : playlist.getMetadata())
					metadata.put(value == null ? JSONObject.NULL : value);
				json.put("metadata", metadata);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("type", item.type.name());
					tracks.put(track);
				}
				json.put("items", tracks);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				finish(LoaderState.FINISHED);
			}
			catch (JSONException e)
			{
				finish(LoaderState.FAILED);
				throw new IOException(filename + ": " + e.getMessage(), e);
			}
			catch (IOException e)
			{
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		private static String read(InputStream in) throws IOException
		{
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					bytes.write(buffer, 0, n);
				return bytes.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
		}

		/** A cancel that came in meanwhile wins. */
		private void finish(LoaderState end)
		{
			if (state != LoaderState.CANCELLED)
				state = end;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}
	}
}
