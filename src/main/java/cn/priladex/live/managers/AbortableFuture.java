/*
 * A future that can also be cancelled through abort.
 */
package cn.priladex.live.managers;

public interface AbortableFuture<T> extends InvocationFuture {
	boolean abort();
}
