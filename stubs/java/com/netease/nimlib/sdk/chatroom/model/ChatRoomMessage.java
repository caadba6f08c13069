// Stand-in for the NetEase IM SDK's chat room message (texts only).
package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class ChatRoomMessage implements IMMessage {
	private final String roomId;
	private final String content;
	private final String fromNick;

	public ChatRoomMessage(String roomId, String content, String fromNick) {
		this.roomId = roomId;
		this.content = content;
		this.fromNick = fromNick;
	}

	@Override
	public String getSessionId() {
		return roomId;
	}

	@Override
	public MsgTypeEnum getMsgType() {
		return MsgTypeEnum.text;
	}

	@Override
	public String getContent() {
		return content;
	}

	public String getFromNick() {
		return fromNick;
	}

	/**
	 * Always null and always text here; the SDK also has image, audio and other messages with
	 * attachments.
	 */
	@Override
	public MsgAttachment getAttachment() {
		return null;
	}
}
