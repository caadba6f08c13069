/*
 * Declares the results the IM layer delivers: each asynchronous operation reports an int code, 0
 * for success, together with its data or null. setActivity chooses the screen an implementation
 * acts on, and incoming room messages arrive as a list.
 */
package cn.priladex.im.callback;

import android.app.Activity;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;

import java.util.List;

public interface ImCallback {

	public void setActivity(Activity activity);
	
	public void OnLogin(int code);
	public void OnJoinChatRoom(int code, EnterChatRoomResultData data);
	public void OnLeaveChatRoom(int code);
	
	public void OnChatRoomMessage(List<ChatRoomMessage> messages);
	public void OnUserMembers(int code, List<ChatRoomMember> members);
	public void OnChatRoomInfo(int code, ChatRoomInfo chatRoomInfo);
	public void OnRoomMemberIn(ChatRoomMember member);
	public void OnRoomMemberExit(ChatRoomMember member);
}
