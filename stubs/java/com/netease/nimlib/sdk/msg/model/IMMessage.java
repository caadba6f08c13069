// Stand-in for the NetEase IM SDK's message.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

import java.io.Serializable;

public interface IMMessage extends Serializable {
	String getSessionId();

	MsgTypeEnum getMsgType();

	String getContent();

	MsgAttachment getAttachment();
}
