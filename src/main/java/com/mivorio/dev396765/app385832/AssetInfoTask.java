package com.mivorio.dev396765.app385832;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset file through its descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo lookUp(AssetFileDescriptor file) {
		return readTags(file);
	}
}
