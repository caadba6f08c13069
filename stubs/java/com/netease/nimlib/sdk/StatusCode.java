package com.netease.nimlib.sdk;

/**
 * Stand-in for the NetEase IM SDK's login status.
 */
public enum StatusCode {
	UNLOGIN,
	LOGINED
}
