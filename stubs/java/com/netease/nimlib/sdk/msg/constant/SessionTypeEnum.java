package com.netease.nimlib.sdk.msg.constant;

/**
 * Stand-in for the NetEase IM SDK's session types.
 */
public enum SessionTypeEnum {
	P2P,
	ChatRoom
}
