package com.netease.nimlib.sdk;

/**
 * Stand-in for the NetEase IM SDK's abortable pending call result.
 */
public interface AbortableFuture<T> extends InvocationFuture<T> {
}
