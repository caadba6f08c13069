// Stand-in for the NetEase IM SDK's event observer; events arrive on the main thread.
package com.netease.nimlib.sdk;

public interface Observer<T> {
	void onEvent(T t);
}
