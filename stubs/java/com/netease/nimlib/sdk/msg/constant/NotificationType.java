package com.netease.nimlib.sdk.msg.constant;

/**
 * Stand-in for the NetEase IM SDK's chat room notification types.
 */
public enum NotificationType {
	ChatRoomMemberIn,
	ChatRoomMemberExit
}
