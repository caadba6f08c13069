package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

/**
 * Stand-in for the NetEase IM SDK's message factory.
 */
public class MessageBuilder {
	public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
		return new TextMessage(sessionId, sessionType, text);
	}

	private static class TextMessage implements IMMessage {
		private final String sessionId;
		private final SessionTypeEnum sessionType;
		private final String content;

		TextMessage(String sessionId, SessionTypeEnum sessionType, String content) {
			this.sessionId = sessionId;
			this.sessionType = sessionType;
			this.content = content;
		}

		public String getSessionId() {
			return sessionId;
		}

		public SessionTypeEnum getSessionType() {
			return sessionType;
		}

		public MsgTypeEnum getMsgType() {
			return MsgTypeEnum.text;
		}

		public String getContent() {
			return content;
		}

		public String getFromAccount() {
			return null;
		}

		public String getFromNick() {
			return null;
		}

		public MsgAttachment getAttachment() {
			return null;
		}
	}
}
