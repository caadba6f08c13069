/*
 * The three ways a request reports back: result, failure code, or exception.
 */
package cn.priladex.live.managers;

public interface RequestCallback<T> {

	void onSuccess(T param);

	void onFailed(int code);

	void onException(Throwable exception);
}
