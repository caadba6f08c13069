// Stand-in for the NetEase IM SDK's kick-out event (the chat room was closed).
package com.netease.nimlib.sdk.chatroom.model;

import java.io.Serializable;

public class ChatRoomKickOutEvent implements Serializable {
	private final String roomId;

	public ChatRoomKickOutEvent(String roomId) {
		this.roomId = roomId;
	}
}
