/*
 * Turns IM results into UI reactions for whichever activity was last set. It compares the
 * activity's full class name to decide the target, then shows toasts, switches screens or sends
 * broadcasts. Each broadcast uses an action constant defined on the receiving activity class and
 * carries extras such as join_chatRoom_code, room_msg, chatRoomId, accId and chat_room_user_list.
 * Room messages are filtered by type: text goes to the live screens, and notifications go through
 * handleNotification. Toasts use ImManager's context, so ImManager.init must have run before any
 * result arrives.
 */
package cn.priladex.im.callback;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.priladex.im.ImManager;
import cn.priladex.live.activities.LivingActivity;
import cn.priladex.live.activities.LoginActivity;
import cn.priladex.live.activities.MainActivity;
import cn.priladex.live.activities.ViewLiveActivity;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

public class ImCallbackImpl implements ImCallback {

	/**
	 * Target screen for results; while it is null, only toasts are shown.
	 */
	private Activity activity;

	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	 /**
	  * Code 0 leaves the login screen for the main screen, 302 is ignored silently, and other
	  * codes show a toast, with specific texts for 404, 408 and 415.
	  */
	 @Override
	public void OnLogin(int code) {
		 switch (code) {
	        case 0:
	        	// 登录成功，跳转到主界面
	        	if( this.activity != null){
	        		String activityName = this.activity.getClass().getName();
	        	
	        		// The full class name is compared, so a subclass of LoginActivity would not
	        		// match and no navigation would happen.
	        		if( "cn.priladex.live.activities.LoginActivity".equalsIgnoreCase(activityName) ){	        	     
		            	LoginActivity activity = (LoginActivity)this.activity;
		                Intent myIntent = new Intent(activity, MainActivity.class);
	                    activity.startActivity(myIntent);
		                // Finishing removes the login screen, so going back does not return to it.
		                activity.finish();
	        		}
	        	}
	            break;	            
	        case 302:
	            break;
	        case 404:
	        	Toast.makeText(ImManager.getInstance().getContext(), "用户名或密码错误", Toast.LENGTH_SHORT).show();
	            break;
	        case 408:
	        	// 408 客户端请求超时;	            
        		Log.i("ImCallbackImpl", "OnLogin,error:"+code);
        		Toast.makeText(ImManager.getInstance().getContext(), "登录失败,客户端请求超时", Toast.LENGTH_SHORT).show();
	            break;
	        case 415:
	        	// 415 客户端网络问题
        		Log.i("ImCallbackImpl", "OnLogin,error:"+code);
        		Toast.makeText(ImManager.getInstance().getContext(), "登录失败,客户端网络问题", Toast.LENGTH_SHORT).show();
	            break;
	        default:
	            Toast.makeText(ImManager.getInstance().getContext(), "登录失败"+code, Toast.LENGTH_SHORT).show();
	            break;
	        }
    }
	/**
	 * Maps the code to a toast text, with a generic text for unknown codes, then forwards the raw
	 * code to a live screen. The result data itself is never forwarded.
	 */
	@Override
	public void OnJoinChatRoom(int code, EnterChatRoomResultData data) {
		String content;
		 switch (code) {
	        case 0:
	            content = "加入聊天室成功";
	            break;
	        case 403:
	            content = "加入聊天室无权限 ";
	            break;
	        case 404:
	            content = "聊天室不存在";
	            break;
	            // 错误码408是超时
	        case 408:
	            content = "加入聊天室超时";
	            break;
            case 414:
	        	content= "加入聊天室参数错误";
	            break;
            case 500:
	        	content ="加入聊天室,服务器内部错误";
	            break;
            case 1000:
	        	content ="加入聊天室本地操作异常";
	            break;
            case 13001:
	        	content ="加入聊天室,IM主连接状态异常";
	            break;
            case 13002:
	        	content ="聊天室状态异常";
	            break;
	        case 13003:
	        	content ="黑名单用户禁止进入聊天室";
	        	break;
            case 13004:
	        	content ="加入聊天室,在禁言列表中，不允许发言";
	            break;
	        default:
	            content = "加入聊天室,未知错误";
	            break;
	        }

		 Toast.makeText(ImManager.getInstance().getContext(), content, Toast.LENGTH_SHORT).show();
	        
	        // Only LivingActivity and ViewLiveActivity receive the code, each under its own action
	        // constant.
	        if( this.activity != null){
        		String activityName = this.activity.getClass().getName();
	        	
	        	if( "cn.priladex.live.activities.LivingActivity".equalsIgnoreCase(activityName) ){
	        	     
		            LivingActivity activity = (LivingActivity)this.activity;
		        	
	        		Intent intent = new Intent();
				    intent.setAction(LivingActivity.HANDLE_JOIN_CHAT_ROOM_BROADCAST);
				    intent.putExtra("join_chatRoom_code", code);
				    activity.sendBroadcast(intent);
	        	} else if( "cn.priladex.live.activities.ViewLiveActivity".equalsIgnoreCase(activityName) ){
	        		ViewLiveActivity activity = (ViewLiveActivity)this.activity;
		        	
	        		Intent intent = new Intent();
				    intent.setAction(ViewLiveActivity.HANDLE_JOIN_CHAT_ROOM_BROADCAST);
				    intent.putExtra("join_chatRoom_code", code);
				    activity.sendBroadcast(intent);
	        	}
	        }
	}
	@Override
	public void OnLeaveChatRoom(int code) {
		
	}
	/**
	 * Forwards non-empty text messages, one broadcast per message, and hands notifications to
	 * handleNotification. Null entries and other message types are only logged.
	 */
	@Override
	public void OnChatRoomMessage(List<ChatRoomMessage> messages) {
		Log.i("ImCallbackIMpl", "OnChatRoomMessage()");
		for( IMMessage msg : messages ){
			if( msg == null ){
				Log.e("ImCallbackIMpl", "receive chat room message null");
			} else {
				Log.i("ImCallbackIMpl", "OnChatRoomMessage(),MsgType:"+msg.getMsgType());
				if( msg.getMsgType() == MsgTypeEnum.text ){
					Log.i("ImCallbackIMpl", "OnChatRoomMessage(),msg Content:"+msg.getContent());
					if( msg.getContent() != null
							&& ( ! "".equalsIgnoreCase(msg.getContent()) ) ){
						
						if( this.activity != null){

			        		String activityName = this.activity.getClass().getName();
				        	
				        	if( "cn.priladex.live.activities.LivingActivity".equalsIgnoreCase(activityName) ){			        	     
					            LivingActivity activity = (LivingActivity)this.activity;
					            
					            Intent intent = new Intent();
				    	        intent.setAction(LivingActivity.HANDLE_USER_MSG_BROADCAST);
				    	        // The message object itself goes into the intent under room_msg.
				    	        intent.putExtra("room_msg", msg);
				    	        activity.sendBroadcast(intent);			            
				        	} else if( "cn.priladex.live.activities.ViewLiveActivity".equalsIgnoreCase(activityName) ){
				        		ViewLiveActivity activity = (ViewLiveActivity)this.activity;
				        		
				                Intent intent = new Intent();
				    	        intent.setAction(ViewLiveActivity.HANDLE_USER_MSG_BROADCAST);
				    	        intent.putExtra("room_msg", msg);
				    	        activity.sendBroadcast(intent);
				            
				        	}
						}					
					}
				} else if( msg.getMsgType() == MsgTypeEnum.notification ){
					Log.i("ImCallbackIMpl", "OnChatRoomMessage,msgType:notification");
					handleNotification(msg);
				}
			}
		}
	}
	
    /**
     * Expects the attachment to be a ChatRoomNotificationAttachment, because it is cast without a
     * check. A member-exit notification sends ViewLiveActivity one broadcast per target account
     * with the room id and account. LivingActivity gets nothing, and member-in notifications are
     * ignored.
     */
    public void handleNotification(IMMessage message) {
    	
        if (message.getAttachment() == null) {
            return;
        }

        String chatRoomId = message.getSessionId();
	    ChatRoomNotificationAttachment notification = (ChatRoomNotificationAttachment)message.getAttachment();
		List<String> accIds = notification.getTargets();
		// A notification without a target list sends no broadcast.
		if( accIds != null ){
			for( String accId:accIds ){	
				// The type check sits inside the loop, so a member exit with two targets sends two
				// broadcasts.
				if( notification.getType() == NotificationType.ChatRoomMemberExit ){
					Log.i("ImServiceIMpl", "handleNotification,chatRoomId:"+chatRoomId+",accId:"+accId);
					if( this.activity != null){
		        		String activityName = this.activity.getClass().getName();
			        	
			        	if( "cn.priladex.live.activities.ViewLiveActivity".equalsIgnoreCase(activityName) ){
	    					ViewLiveActivity activity = (ViewLiveActivity)this.activity;
		        	     
				            Intent intent = new Intent();
				            intent.setAction(ViewLiveActivity.HANDLE_LIVE_OWER_EXIT_BROADCAST);
				            intent.putExtra("chatRoomId", chatRoomId);
				            intent.putExtra("accId", accId);
				            activity.sendBroadcast(intent);
			            
			        	} 
					}	
				} else if( notification.getType() == NotificationType.ChatRoomMemberIn){
					// 成员进入通知暂不处理
				}
			}
		}
    }

	/**
	 * Acts only on success with a non-empty list. Failure codes, which come with a null list, are
	 * ignored.
	 */
	@Override
	public void OnUserMembers(int code, List<ChatRoomMember> members) {
		if( code == 0 ){
			if( members.size() == 0){
				return;
			}
			Intent intent = new Intent();
		    // Copies the list into an array so it can be put into the intent; three members, for
		    // example, give an array of length 3 and a size extra of 3.
		    ChatRoomMember[] cMembers = new ChatRoomMember[members.size()];
		    int i=0;
		    for( ChatRoomMember item:members){
		    	cMembers[i] = item;
		    	i++;
		    }
		    // With no activity set, or an activity other than the two live screens, the array is
		    // built but no broadcast is sent.
		    if( this.activity != null){
		    	String activityName = this.activity.getClass().getName();
			        	
			    if( "cn.priladex.live.activities.LivingActivity".equalsIgnoreCase(activityName) ){
			        LivingActivity activity = (LivingActivity)this.activity;

	                intent.setAction(LivingActivity.HANDLE_CHAT_ROOM_MEMBERS_BROADCAST);
	                intent.putExtra("chat_room_user_list", cMembers);
	                intent.putExtra("chat_room_user_list_size", members.size());
	                activity.sendBroadcast(intent);
			    } else if( "cn.priladex.live.activities.ViewLiveActivity".equalsIgnoreCase(activityName) ){
			    	ViewLiveActivity activity = (ViewLiveActivity)this.activity;
			    	
	                intent.setAction(ViewLiveActivity.HANDLE_CHAT_ROOM_MEMBERS_BROADCAST);
	                intent.putExtra("chat_room_user_list", cMembers);
	                intent.putExtra("chat_room_user_list_size", members.size());
	                activity.sendBroadcast(intent);
			    }
	        }

		}
	}
	@Override
	public void OnChatRoomInfo(int code, ChatRoomInfo chatRoomInfo) {
		
	}
	
	@Override
	public void OnRoomMemberIn(ChatRoomMember member) {
		
	}
	@Override
	public void OnRoomMemberExit(ChatRoomMember member) {
		
	}
	
	
}
