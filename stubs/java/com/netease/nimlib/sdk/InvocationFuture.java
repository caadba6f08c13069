package com.netease.nimlib.sdk;

/**
 * Stand-in for the NetEase IM SDK's pending call result.
 */
public interface InvocationFuture<T> {
	void setCallback(RequestCallback<T> callback);
}
