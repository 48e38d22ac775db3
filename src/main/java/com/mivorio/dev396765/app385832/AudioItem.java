package com.mivorio.dev396765.app385832;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a live stream, an audio file in the app's assets or a remote audio
 * file. Parcelable, so it travels in a Bundle or an Intent extra.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of track. The station arrays (RadioNNNNN_track_types) name it by the constant in
	 * lower case: "stream", "asset" or "file".
	 */
	public enum Type
	{
		/** A live stream: it has no end, so it is neither downloaded nor cached. */
		STREAM,
		/** A file under the app's assets, in the playlist's folder. */
		ASSET,
		/** A remote audio file that can be downloaded. */
		FILE;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/** The type a station array names; an unknown or missing word is a remote file. */
		static Type parse(String word)
		{
			try
			{
				return valueOf(word.trim().toUpperCase(Locale.US));
			}
			catch (RuntimeException e)
			{
				return FILE;
			}
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The "no item": not null, and the same as no real item. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/** A remote http(s) uri, so the share text can carry it. */
	public boolean isRemote()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Only a remote uri can be downloaded; the screens leave live streams out themselves
	 * (isDownloadable() && !type.isLiveStream()).
	 */
	public boolean isDownloadable()
	{
		return isRemote();
	}

	/** The same track: the same uri and title. The empty item is the same as no track. */
	public boolean isSameAs(AudioItem other)
	{
		return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
				&& TextUtils.equals(title, other.title);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type == null ? null : type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = type == null ? null : Type.valueOf(type);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
