package com.mivorio.dev396765.app385832;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, so that PendingIntents which differ only in their extras do not replace one
 * another.
 */
public class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	/**
	 * Returns a request code not handed out before in this process.
	 */
	public static int next() {
		return last.incrementAndGet();
	}
}
