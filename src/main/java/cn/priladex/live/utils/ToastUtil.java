/*
 * Shows short toasts from a plain string or a string resource; as with any Toast, calls need a
 * thread with a Looper, normally the main thread.
 */
package cn.priladex.live.utils;

import android.content.Context;
import android.widget.Toast;

import cn.priladex.live.LiveApplication;

public class ToastUtil {

	/**
	 * Shows the text on the application context, so it can be called without an activity.
	 */
	public static void showToast(String text) {
		Toast.makeText(LiveApplication.getApplication(), text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
