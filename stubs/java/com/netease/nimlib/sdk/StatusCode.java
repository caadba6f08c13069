// Stand-in for the NetEase IM SDK's login status.
package com.netease.nimlib.sdk;

/**
 * Only two states exist here; the SDK also reports connecting, logging in, kicked out and others.
 */
public enum StatusCode {
	UNLOGIN,
	LOGINED
}
