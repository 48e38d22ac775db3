package com.mivorio.dev396765.app385832;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from a style that the app theme names in an attribute, such as R.attr.toolbar_theme.
 */
public class ThemeUtils {

	/**
	 * Returns the resource id that the context's theme gives the attribute, or 0 when the theme does not set it.
	 */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * Returns a context whose theme is the context's theme with the style applied on top.
	 */
	public static Context getThemedContext(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	/**
	 * Returns the foreground (primary text) colour of the themed context.
	 */
	public static int getPrimaryColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * Returns the secondary text colour of the themed context, or fallback when its theme has none.
	 */
	public static int getSecondaryColor(Context themed, int fallback) {
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context themed, int attr, int fallback) {
		TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
