package com.mivorio.dev396765.app385832;

/**
 * Stand-in for the analytics service (an outside tracking service) behind Analytics, which is not rebuilt here.
 * It sends nothing.
 */
class AnalyticsService {

	/**
	 * Would send the event; the stand-in drops it.
	 */
	static void send(String category, String action, String label) {
	}
}
