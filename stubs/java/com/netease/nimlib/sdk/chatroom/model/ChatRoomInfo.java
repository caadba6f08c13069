// Stand-in for the NetEase IM SDK's chat room info.
package com.netease.nimlib.sdk.chatroom.model;

public class ChatRoomInfo {
	private final String name;
	private final String creator;
	private final int onlineUserCount;

	public ChatRoomInfo(String name, String creator, int onlineUserCount) {
		this.name = name;
		this.creator = creator;
		this.onlineUserCount = onlineUserCount;
	}

	public String getName() {
		return name;
	}

	public String getCreator() {
		return creator;
	}

	public int getOnlineUserCount() {
		return onlineUserCount;
	}
}
