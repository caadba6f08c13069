// Stand-in for the NetEase IM SDK's chat room member.
package com.netease.nimlib.sdk.chatroom.model;

import java.io.Serializable;

public class ChatRoomMember implements Serializable {
	private final String account;
	private final String nick;

	public ChatRoomMember(String account, String nick) {
		this.account = account;
		this.nick = nick;
	}

	public String getAccount() {
		return account;
	}
}
