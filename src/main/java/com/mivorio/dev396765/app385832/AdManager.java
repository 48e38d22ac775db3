package com.mivorio.dev396765.app385832;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Puts the ad service's content ad into a screen's ad container.
 */
public class AdManager {

	/**
	 * Shows a content ad for the activity in the container, or hides the container when the ad service has none.
	 * The container may be null.
	 */
	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container == null) {
			return;
		}
		View ad = AdService.getContentAd(activity);
		container.removeAllViews();
		if (ad != null) {
			container.addView(ad);
			container.setVisibility(View.VISIBLE);
		} else {
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts a new ad session, so the next load asks for a fresh ad.
	 */
	public static void refresh() {
		AdService.newSession();
	}
}
