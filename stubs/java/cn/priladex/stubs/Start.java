// The host's part of the start: the app under Robolectric, driven by commands on standard input.
package cn.priladex.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.priladex.live.activities.MainActivity;
import cn.priladex.live.utils.LiveSetting;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host here, Robolectric, which stands in for an Android device: the host
 * creates LiveApplication from the manifest, this opens the launcher activity and then reads one
 * command a line from standard input:
 * click ID | type ID TEXT | item LIST_ID ROW | back | wait MS | screen.
 * The optional argument, host:port of the stand-in server, becomes the REST server setting and
 * the IM server address (system property nim.server).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		if (args.length > 0) {
			System.setProperty("start.server", args[0]);
			System.setProperty("nim.server", args[0]);
		}
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	/** The started activities, the one on top last. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@Test
	public void run() throws Exception {
		String server = System.getProperty("start.server");
		if (server != null) {
			LiveSetting.getInstance().saveRestServerUrl(server);
			LiveSetting.getInstance().saveCommit();
		}
		stack.add(Robolectric.buildActivity(MainActivity.class).setup());
		follow();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null && !stack.isEmpty()) {
			String[] words = line.trim().split("\\s+", 3);
			try {
				command(words);
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
			follow();
		}
	}

	private void command(String[] words) throws InterruptedException {
		Activity top = top();
		switch (words[0]) {
		case "click":
			find(words[1]).performClick();
			break;
		case "type":
			((TextView) find(words[1])).setText(words.length > 2 ? words[2] : "");
			break;
		case "item":
			AdapterView<?> list = (AdapterView<?>) find(words[1]);
			int row = Integer.parseInt(words[2]);
			View child = list.getChildAt(row - list.getFirstVisiblePosition());
			if (child == null) {
				child = list.getAdapter().getView(row, null, list);
			}
			child.performClick();
			break;
		case "back":
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		case "wait":
			waitFor(Long.parseLong(words[1]));
			break;
		case "screen":
			screen();
			break;
		case "":
			break;
		default:
			System.out.println("unknown command: " + words[0]);
		}
	}

	/** Runs the main looper, with its clock, while background work goes on. */
	public static void waitFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	private View find(String idName) {
		Application app = RuntimeEnvironment.getApplication();
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		Dialog dialog = shownDialog();
		View view = dialog != null ? dialog.findViewById(id) : null;
		if (view == null) {
			view = top().findViewById(id);
		}
		if (view == null) {
			throw new IllegalArgumentException("no view " + idName);
		}
		return view;
	}

	/** The latest dialog, while it shows over the current activity. */
	private Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		Context context = dialog.getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context == top() ? dialog : null;
	}

	/** Opens the activities the app started and closes the ones it finished. */
	private void follow() {
		Application app = RuntimeEnvironment.getApplication();
		boolean changed = true;
		while (changed) {
			changed = false;
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric only records the intents passed to startActivity and, unlike a device,
			// opens none of them, so each one is built and set up here after the activity under it
			// is paused and stopped; the loop repeats because a new activity may start or finish
			// others while it is set up.
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).pause().stop();
				}
				stack.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
				changed = true;
			}
			// A finished activity is not torn down by the host as a device's system would do it,
			// so it is destroyed here, and the activity it uncovers is restarted and resumed.
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> controller = stack.get(i);
				if (controller.get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					stack.remove(i);
					if (wasTop) {
						controller.pause().stop();
					}
					controller.destroy();
					if (wasTop && !stack.isEmpty()) {
						stack.get(stack.size() - 1).restart().resume();
					}
					changed = true;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void screen() {
		if (stack.isEmpty()) {
			System.out.println("(no activity)");
			return;
		}
		System.out.println("activity: " + top().getClass().getSimpleName());
		print(top().getWindow().getDecorView());
		Dialog dialog = shownDialog();
		if (dialog != null) {
			System.out.println("dialog:");
			print(dialog.getWindow().getDecorView());
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		System.out.println("toast: " + (toast == null ? "" : toast));
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
			CharSequence error = view instanceof TextView ? ((TextView) view).getError() : null;
			System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": "
					+ (text == null ? "" : text) + (error == null ? "" : " [" + error + "]"));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
