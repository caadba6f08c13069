// Stand-in for the NetEase IM SDK's abortable pending call result.
package com.netease.nimlib.sdk;

/**
 * Declares no abort(), unlike the SDK's, whose pending calls can be cancelled.
 */
public interface AbortableFuture<T> extends InvocationFuture<T> {
}
