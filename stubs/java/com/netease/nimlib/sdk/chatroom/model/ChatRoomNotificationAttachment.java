// Stand-in for the NetEase IM SDK's chat room notification (members in or out).
package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;

import java.util.List;

public class ChatRoomNotificationAttachment implements MsgAttachment {
	private final NotificationType type;
	private final List<String> targets;
	private final List<String> targetNicks;

	public ChatRoomNotificationAttachment(NotificationType type, List<String> targets, List<String> targetNicks) {
		this.type = type;
		this.targets = targets;
		this.targetNicks = targetNicks;
	}

	public NotificationType getType() {
		return type;
	}

	public List<String> getTargets() {
		return targets;
	}

	public List<String> getTargetNicks() {
		return targetNicks;
	}
}
