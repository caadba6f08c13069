package com.netease.nimlib.sdk.chatroom.model;

import java.io.Serializable;

/**
 * Stand-in for the NetEase IM SDK's chat room member.
 */
public class ChatRoomMember implements Serializable {
	private final String roomId;
	private final String account;
	private final String nick;
	private final long enterTime;

	public ChatRoomMember(String roomId, String account, String nick, long enterTime) {
		this.roomId = roomId;
		this.account = account;
		this.nick = nick;
		this.enterTime = enterTime;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getAccount() {
		return account;
	}

	public String getNick() {
		return nick;
	}

	public long getEnterTime() {
		return enterTime;
	}
}
