package com.netease.nimlib.sdk.msg.constant;

/**
 * Stand-in for the NetEase IM SDK's message types.
 */
public enum MsgTypeEnum {
	text,
	notification
}
