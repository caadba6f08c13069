// Stand-in for the NetEase IM SDK's message factory.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class MessageBuilder {
	/**
	 * Ignores the session type, while the SDK's builder records it on the message.
	 */
	public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
		return new TextMessage(sessionId, text);
	}

	private static class TextMessage implements IMMessage {
		private final String sessionId;
		private final String content;

		TextMessage(String sessionId, String content) {
			this.sessionId = sessionId;
			this.content = content;
		}

		public String getSessionId() {
			return sessionId;
		}

		public MsgTypeEnum getMsgType() {
			return MsgTypeEnum.text;
		}

		public String getContent() {
			return content;
		}

		public MsgAttachment getAttachment() {
			return null;
		}
	}
}
