/*
 * Handle returned by a request; the caller attaches the callback for its outcome.
 */
package cn.priladex.live.managers;

public interface InvocationFuture<T> {
	void setCallback(RequestCallback<T> callback);
}
