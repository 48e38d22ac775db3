package com.mivorio.dev396765.app385832;

/**
 * How the screens play their tracks; streaming is the only way in use.
 */
public enum PlayerType {
	STREAM
}
