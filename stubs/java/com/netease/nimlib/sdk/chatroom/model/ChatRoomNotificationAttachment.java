// Stand-in for the NetEase IM SDK's chat room notification (members in or out); the stand-in sends none.
package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;

import java.util.List;

public class ChatRoomNotificationAttachment implements MsgAttachment {
	/**
	 * Null here; the SDK gives the notification type.
	 */
	public NotificationType getType() {
		return null;
	}

	public List<String> getTargets() {
		return null;
	}

	public List<String> getTargetNicks() {
		return null;
	}
}
