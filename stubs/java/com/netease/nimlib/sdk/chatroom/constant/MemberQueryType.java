// Stand-in for the NetEase IM SDK's chat room member query kinds.
package com.netease.nimlib.sdk.chatroom.constant;

public enum MemberQueryType {
	ONLINE_NORMAL
}
