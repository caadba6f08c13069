package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;

/**
 * Stand-in for the NetEase IM SDK's message.
 */
public interface IMMessage extends Serializable {
	String getSessionId();

	SessionTypeEnum getSessionType();

	MsgTypeEnum getMsgType();

	String getContent();

	String getFromAccount();

	String getFromNick();

	MsgAttachment getAttachment();
}
