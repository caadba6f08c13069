/*
 * Static helpers that tests use to reset LiveSetting's editor, to wait on the main looper until a
 * condition holds, and to create the next activity the app started.
 */
package cn.priladex.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.priladex.live.utils.LiveSetting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app's screens in tests as the start does. */
public final class Jobs {
	private Jobs() {
	}

	/**
	 * LiveSetting is a process singleton; each test's new application inits it again, but its
	 * editor would still write to the previous test's preferences.
	 */
	public static void freshSettings() throws ReflectiveOperationException {
		Field editor = LiveSetting.class.getDeclaredField("sharedPrefEditor");
		editor.setAccessible(true);
		// This must run before app code writes settings in a test; otherwise writes go through the
		// previous test's editor.
		editor.set(LiveSetting.getInstance(), null);
	}

	/** Runs the main looper, with its clock, until the condition holds; fails after ten seconds. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// The deadline uses wall-clock time, because background work such as network calls runs
		// outside the looper.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling with a duration also advances Robolectric's clock, so delayed posts run. The
			// sleep gives background threads real time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** The activity the app started last, of the given class, created and resumed. */
	public static <T extends Activity> T next(Class<T> activityClass) {
		// Taking the intent consumes it, so each started activity can be taken only once, in start
		// order.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		// setup() runs the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}
}
