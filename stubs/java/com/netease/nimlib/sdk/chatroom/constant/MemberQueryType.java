package com.netease.nimlib.sdk.chatroom.constant;

/**
 * Stand-in for the NetEase IM SDK's chat room member query kinds.
 */
public enum MemberQueryType {
	ONLINE_NORMAL
}
