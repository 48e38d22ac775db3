/*
 * Covers small helpers: millisecond time formatting, a repeating main-looper timer, request codes
 * drawn from two threads, and toolbar colours read from the app theme.
 */
package com.mivorio.dev396765.app385832;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void formatsMinutesAndHours() {
		assertEquals("0:00", TimeFormatter.format(0));
		// Input is in milliseconds and is truncated: 65999 ms is 65 s, shown as 1:05; from 3600 s
		// an hours field appears, so 3723000 ms gives 1:02:03.
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}

	@Test
	public void blinkTimerTicksOnlyWhileStarted() {
		final int[] ticks = {0};
		BlinkTimer timer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				ticks[0]++;
			}
		});
		timer.start();
		// The main looper's clock moves only when idled; 2.1 s of simulated time gives four ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(4, ticks[0]);
		timer.stop();
		// After stop no further ticks arrive, so no callback is left queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(4, ticks[0]);
	}

	@Test
	public void requestCodesNeverRepeat() throws InterruptedException {
		final Set<Integer> codes = Collections.synchronizedSet(new HashSet<Integer>());
		Runnable take = new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 1000; i++) {
					codes.add(RequestCodes.next());
				}
			}
		};
		Thread other = new Thread(take);
		other.start();
		take.run();
		other.join();
		// Two threads draw 1000 codes each, and 2000 distinct values mean no code repeated under
		// concurrent calls.
		assertEquals(2000, codes.size());
	}

	@Test
	public void readsTheToolbarThemeColoursOfTheAppTheme() {
		HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
		// The activity's theme points toolbar_theme at ToolbarTheme, and the colours are read from
		// a context wrapped in that style.
		int style = ThemeUtils.getThemeResId(activity, R.attr.toolbar_theme);
		assertEquals(R.style.ToolbarTheme, style);
		Context themed = ThemeUtils.getThemedContext(activity, style);
		assertEquals(0xFF1565C0, ThemeUtils.getPrimaryColor(themed));
		assertEquals(0xFF00897B, ThemeUtils.getSecondaryColor(themed, 0));
	}
}
