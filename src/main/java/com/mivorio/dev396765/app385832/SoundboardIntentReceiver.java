package com.mivorio.dev396765.app385832;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that ignores every intent it receives.
 */
public class SoundboardIntentReceiver extends BroadcastReceiver {

	/**
	 * Every broadcast is accepted and dropped; no work is done here.
	 */
	@Override
    public void onReceive(Context ctx, Intent intent) {
    }
}
