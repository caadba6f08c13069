// Stand-in for the NetEase IM SDK's chat room message.
package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class ChatRoomMessage implements IMMessage {
	private final String roomId;
	private final MsgTypeEnum msgType;
	private final String content;
	private final String fromNick;
	private final MsgAttachment attachment;

	public ChatRoomMessage(String roomId, MsgTypeEnum msgType, String content, String fromNick, MsgAttachment attachment) {
		this.roomId = roomId;
		this.msgType = msgType;
		this.content = content;
		this.fromNick = fromNick;
		this.attachment = attachment;
	}

	@Override
	public String getSessionId() {
		return roomId;
	}

	@Override
	public MsgTypeEnum getMsgType() {
		return msgType;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public String getFromNick() {
		return fromNick;
	}

	@Override
	public MsgAttachment getAttachment() {
		return attachment;
	}
}
