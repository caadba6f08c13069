// Stand-in for the NetEase IM SDK's start options (only the fields the app sets).
package com.netease.nimlib.sdk;

public class SDKOptions {
	public StatusBarNotificationConfig statusBarNotificationConfig;
	public String sdkStorageRootPath;
	public String databaseEncryptKey;
	public boolean preloadAttach;
}
