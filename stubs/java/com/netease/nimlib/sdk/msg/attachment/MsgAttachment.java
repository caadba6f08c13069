package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

/**
 * Stand-in for the NetEase IM SDK's message attachment.
 */
public interface MsgAttachment extends Serializable {
}
