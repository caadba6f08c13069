/*
 * Finds this process's name by matching its pid against the ActivityManager's list of running app
 * processes.
 */
package cn.priladex.im.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class SystemUtil {

	/**
	 * The name of the running process with this pid, or null when none matches.
	 */
	public static String getProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// The list may be null; then, as when no entry matches, the result is null.
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return null;
	}
}
