// Stand-in for the NetEase IM SDK's chat room member.
package com.netease.nimlib.sdk.chatroom.model;

import java.io.Serializable;

public class ChatRoomMember implements Serializable {
	private final String account;

	public ChatRoomMember(String account) {
		this.account = account;
	}

	public String getAccount() {
		return account;
	}
}
