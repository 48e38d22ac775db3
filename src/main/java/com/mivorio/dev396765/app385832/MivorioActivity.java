package com.mivorio.dev396765.app385832;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every station screen: it sets the content view, shows the title in the action bar with Up to the
 * parent (home) activity, and loads the screen's ad once the screen has been created.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Sets the screen's content view; called right after super.onCreate.
	 */
	protected abstract void setContentView();

	/**
	 * Returns the class names of the parent activity that Up returns to.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Returns true when Up is shown and acted on.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returns the screen name used in analytics messages sent by this activity.
	 */
	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	/**
	 * Returns the type to be used in analytics messages sent by this activity.
	 */
	protected String getActivityTypeForAnalytics() {
		return "Activity";
	}

	/**
	 * Called when a palette swatch for the toolbar is known; -1 means none.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/**
	 * Loads the screen's ad; posted once after onCreate, when the views exist.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (isToolbarEnabled() && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * The subclass has already inflated its menu with the inflater; nothing more is added here.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommon) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String[] parents = getParentClassNamesArray();
			if (isParentReachable() && parents != null && parents.length > 0) {
				startActivity(new Intent().setClassName(this, parents[0])
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Decides whether the parent activity can be reached from here.
	 */
	public static class ParentChecker {

		public boolean isReachable(MivorioActivity activity, String style) {
			String[] parents = activity.getParentClassNamesArray();
			if (parents == null) {
				return false;
			}
			for (String name : parents) {
				try {
					Class.forName(name);
					return true;
				} catch (ClassNotFoundException e) {
					// try the next one
				}
			}
			return false;
		}
	}
}
