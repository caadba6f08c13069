// Stand-in for the NetEase IM SDK's peer-to-peer message service.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public interface MsgService {
	InvocationFuture<Void> sendMessage(IMMessage msg, boolean resend);
}
