/*
 * Static holders shared by the IM code; each setter simply overwrites, and values last until the
 * process ends.
 */
package cn.priladex.im.util;

import android.content.Context;

import com.netease.nimlib.sdk.StatusBarNotificationConfig;

/**
 * Process-wide IM state: the application context, the signed-in account and the notification
 * config.
 */
public class ImCache {
	private static Context context;
	private static String account;
	private static StatusBarNotificationConfig notificationConfig;

	public static void setContext(Context context) {
		// Only the application context is stored, so the static field never holds an activity; a
		// null argument throws here.
		ImCache.context = context.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	public static void setAccount(String account) {
		ImCache.account = account;
	}

	public static void setNotificationConfig(StatusBarNotificationConfig notificationConfig) {
		ImCache.notificationConfig = notificationConfig;
	}
}
