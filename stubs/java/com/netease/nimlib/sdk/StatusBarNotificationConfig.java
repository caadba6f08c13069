// Stand-in for the NetEase IM SDK's status bar notification settings (only the fields the app sets).
package com.netease.nimlib.sdk;

public class StatusBarNotificationConfig {
	public String notificationSound;
	public int ledARGB;
	public int ledOnMs;
	public int ledOffMs;
}
