package com.mivorio.dev396765.app385832;

import android.content.Context;

/**
 * The app's name, used when a screen has no track text to share.
 */
public class AppUtils {

	/**
	 * Returns the resource id of the app's name (the application label), or 0 when the label is not a resource.
	 */
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * Returns the string with the given id, or the application label when id is not a resource id.
	 */
	public static String getAppName(Context context, int id) {
		return id > 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
