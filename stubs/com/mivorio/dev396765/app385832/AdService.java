package com.mivorio.dev396765.app385832;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad service (an outside ad network) behind AdManager, which is not rebuilt here.
 * It has no ads: every request comes back empty, so the screens run with their ad container hidden.
 */
class AdService {

	/**
	 * Returns a view holding a content ad for the activity, or null when there is none (always, here).
	 */
	static View getContentAd(Activity activity) {
		return null;
	}

	/**
	 * Starts a new ad session; the stand-in keeps no session.
	 */
	static void newSession() {
	}
}
