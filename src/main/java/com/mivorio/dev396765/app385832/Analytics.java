package com.mivorio.dev396765.app385832;

/**
 * Sends the screens' events to the analytics service.
 */
public class Analytics {

	/**
	 * Sends an event; label may be null.
	 */
	public static void trackEvent(String category, String action, String label) {
		AnalyticsService.send(category, action, label);
	}
}
