package com.mivorio.dev396765.app385832;

/**
 * Reads the tags of an audio file at a URL.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

	public StreamInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo lookUp(String url) {
		return readTags(url);
	}
}
