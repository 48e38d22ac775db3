package com.mivorio.dev396765.app385832;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the track-info lookups. lookUp returns null when the lookup fails; the listener then gets
 * StreamInfo.empty(). A cancelled task calls no listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

	public interface Listener {
		void onTrackInfo(StreamInfo info);
	}

	private final Listener listener;

	protected TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Looks up the first parameter. Also serves execute calls on a raw TrackInfoTask, whose
	 * parameters come as an Object[].
	 */
	@Override
	protected final StreamInfo doInBackground(P... params) {
		return lookUp(params[0]);
	}

	/**
	 * @return what the lookup found, null if it failed
	 */
	protected abstract StreamInfo lookUp(P param);

	@Override
	protected void onPostExecute(StreamInfo result) {
		listener.onTrackInfo(result != null ? result : StreamInfo.empty());
	}

	/**
	 * @param file an AssetFileDescriptor, or the URL of the file
	 * @return the file's tags, null if it cannot be read
	 */
	static StreamInfo readTags(Object file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (file instanceof AssetFileDescriptor) {
				AssetFileDescriptor asset = (AssetFileDescriptor) file;
				retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			} else {
				retriever.setDataSource((String) file, new HashMap<String, String>());
			}
			StreamInfo info = new StreamInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
