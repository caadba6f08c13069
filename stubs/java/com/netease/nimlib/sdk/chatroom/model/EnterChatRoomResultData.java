// Stand-in for the NetEase IM SDK's chat room entry result.
package com.netease.nimlib.sdk.chatroom.model;

public class EnterChatRoomResultData {
	private final String roomId;
	private final ChatRoomInfo roomInfo;
	private final ChatRoomMember member;

	public EnterChatRoomResultData(String roomId, ChatRoomInfo roomInfo, ChatRoomMember member) {
		this.roomId = roomId;
		this.roomInfo = roomInfo;
		this.member = member;
	}
}
