/*
 * Wraps the NIM client SDK in a single process-wide instance that initializes the client, logs in,
 * enters and leaves chat rooms, sends text messages and queries room data. Each asynchronous SDK
 * result becomes a status code and goes to the one ImCallback created in the constructor: 0 on
 * success, the SDK's code on failure and -1 on exception. init must run first because Login reads
 * the stored context. setImCallbackActivity picks the screen the callback reacts to. Room messages
 * reach the callback only after a successful JoinChatRoom registers the observer.
 */
package cn.priladex.im;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import cn.priladex.im.callback.ImCallback;
import cn.priladex.im.callback.ImCallbackImpl;
import cn.priladex.im.config.Preferences;
import cn.priladex.im.util.Constants;
import cn.priladex.im.util.ImCache;
import cn.priladex.im.util.SystemUtil;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.constant.MemberQueryType;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

public class ImManager {

	/**
	 * Created on the first getInstance call and reused for the rest of the process.
	 */
	private static ImManager instance = null;
	/**
	 * Credentials from the latest Login call, read back through getInstance by the success
	 * callback so they can be persisted.
	 */
	private String userid;
	private String password;
	private Context context;
	/**
	 * Pending login request, held so its callback can be attached right after the request is
	 * issued.
	 */
	private AbortableFuture<LoginInfo> loginRequest;
	/**
	 * Sole receiver of every result; it is set in the constructor, so it is never null.
	 */
	private ImCallback imCallback;
	
	/**
	 * Kept as a field so the same observer object is passed when RegisterMessageObserve adds it
	 * and when it removes it.
	 */
	private Observer<List<ChatRoomMessage>> incomingChatRoomMsg = new Observer<List<ChatRoomMessage>>() {
		@Override
		public void onEvent(List<ChatRoomMessage> messages) {
			// Null and empty batches are dropped, so the callback always gets at least one
			// message.
			if (messages == null) {
				return;
			}
			if( messages.isEmpty()){
				return;
			}
			Log.i("ImManager", "RegisterMessageObserve.incomingChatRoomMsg()");
			imCallback.OnChatRoomMessage(messages);
		}
	};
	
	public static ImManager getInstance(){
		if( instance == null ){
			instance = new ImManager();
		}
		return instance;
	}
	private ImManager(){
		imCallback = new ImCallbackImpl();
	}
	/**
	 * The callback routes results by the class of the activity set here; until one is set, results
	 * that need a screen are only toasted or dropped.
	 */
	public void setImCallbackActivity(Activity activity){
		imCallback.setActivity(activity);;
	}
	/**
	 * Must run before Login, which uses the context stored here to check the process name;
	 * NIMClient.init gets the saved login info and options built from the package name.
	 */
	public void init(Context context){
		this.context = context;
	    // SDK初始化（启动后台服务，若已经存在用户登录信息， SDK 将完成自动登录）
		ImCache.setContext(context);
		LoginInfo loginInofo = Preferences.getLoginInfo();
		SDKOptions opt = Preferences.getOptions(context.getPackageName());
		
		NIMClient.init(context, loginInofo, opt);
		Toast.makeText(context, "初始化完毕", Toast.LENGTH_SHORT).show();
	}
	
	public Context getContext(){
		return this.context;
	}
	
	/**
	 * Stores the credentials, then sends the login only in the app's main process; in any other
	 * process nothing is sent and no callback fires.
	 */
	public void Login(String userid, String password){
		this.userid = userid;
		this.password = password;
		if( InMainProcess(context)){
			
			loginRequest = NIMClient.getService(AuthService.class).login(new LoginInfo(userid, password));
			
			loginRequest.setCallback(new RequestCallback<LoginInfo>() {

				@Override
				public void onSuccess(LoginInfo param) {
					Log.i("ImManager","Login(),onSuccess");
					
					// Persists the credentials of the most recent Login call before reporting 0 to
					// the callback.
					SaveLoginInfo(getInstance().userid, getInstance().password);
					imCallback.OnLogin(0);
				}

				@Override
				public void onFailed(int code) {
					Log.e("ImManager","Login(),onFailed,errorCode:"+code);
					imCallback.OnLogin(code);
				}

				@Override
				public void onException(Throwable exception) {
					Log.e("ImManager","Login(),onException");
					imCallback.OnLogin(-1);
				}
			});
		}
	}
	
	/**
	 * Reports every outcome to the callback; only on success, after the callback has run, does it
	 * start observing room messages.
	 */
	public void JoinChatRoom(String roomId){
		EnterChatRoomData data = new EnterChatRoomData(roomId);

		NIMClient.getService(ChatRoomService.class).enterChatRoom(data).setCallback(new RequestCallback<EnterChatRoomResultData>() {
			@Override
			public void onSuccess(EnterChatRoomResultData result) {
				imCallback.OnJoinChatRoom(0, result);
				RegisterMessageObserve(true);
			}

			@Override
			public void onFailed(int code) {
				Log.e("ImManager","JoinChatRoom(),onFailed,errorCode:"+code);
				// The client's connection status is logged next to the failure code, and only the
				// code is passed on.
				StatusCode stCode = NIMClient.getStatus();
				Log.e("ImManager","JoinChatRoom(),onFailed,user StatusCode:"+stCode);
				
				imCallback.OnJoinChatRoom(code, null);
			}

			@Override
			public void onException(Throwable exception) {
				Log.e("ImManager","JoinChatRoom(),onException");
				imCallback.OnJoinChatRoom(-1, null);
			}
		});
	}
	
	/**
	 * Fire-and-forget: no result reaches the callback.
	 */
	public void LeaveChatRoom(String roomId){
		Log.i("ImManager","LeaveChatRoom,roomId:"+roomId);
		
		NIMClient.getService(ChatRoomService.class).exitChatRoom(roomId);
	}
	/**
	 * Sends a plain text message to the room; false marks it as a first send rather than a resend,
	 * and no result is reported.
	 */
	public void SendMessage(String roomId, String text){
		ChatRoomMessage msg = ChatRoomMessageBuilder.createChatRoomTextMessage(roomId, text);
		NIMClient.getService(ChatRoomService.class).sendMessage(msg, false);
	}
	
	/**
	 * Sends the fixed text Constants.LIANMA_REQUEST as a one-to-one message to accId rather than
	 * to a room.
	 */
	public void SendLianmaiMessage(String accId){
		
		IMMessage message = MessageBuilder.createTextMessage(accId, SessionTypeEnum.P2P, Constants.LIANMA_REQUEST);
		NIMClient.getService(MsgService.class).sendMessage(message, false);
	}
		
	/**
	 * Asks for online normal members with the arguments 0 and 50. The list, or null with the
	 * failure code, goes to OnUserMembers.
	 */
	public void GetRoomOnlineUserList( String roomId ){
		
		NIMClient.getService(ChatRoomService.class).fetchRoomMembers(roomId,MemberQueryType.ONLINE_NORMAL, 0, 50).setCallback(new RequestCallback<List<ChatRoomMember>>(){
		
			@Override
			public void onSuccess(List<ChatRoomMember> param) {
				imCallback.OnUserMembers(0,param);
			}
	
			@Override
			public void onFailed(int code) {
				imCallback.OnUserMembers(code,null);
			}
	
			@Override
			public void onException(Throwable exception) {
				imCallback.OnUserMembers(-1,null);
			}

		});		
		
	}
	
	/**
	 * Passes the room info, or null with the failure code, to OnChatRoomInfo.
	 */
	public void GetChatRoomInfo( String roomId){
		
		NIMClient.getService(ChatRoomService.class).fetchRoomInfo(roomId).setCallback(new RequestCallback<ChatRoomInfo>(){

			@Override
			public void onSuccess(ChatRoomInfo param) {
				imCallback.OnChatRoomInfo(0,param);
			}

			@Override
			public void onFailed(int code) {
				imCallback.OnChatRoomInfo(code, null);
			}

			@Override
			public void onException(Throwable exception) {
				imCallback.OnChatRoomInfo(-1, null);
			}
		});
	}
	
	public void GetChatRoomMembersInfo(String chatRoomId, List<String> accIds){
		NIMClient.getService(ChatRoomService.class).fetchRoomMembersByIds(chatRoomId, accIds)
				.setCallback(new RequestCallback<List<ChatRoomMember>>() {
					@Override
					public void onSuccess(List<ChatRoomMember> members) {
					}

					@Override
					public void onFailed(int code) {
					}

					@Override
					public void onException(Throwable exception) {
					}
		});				
	}
	/**
	 * 判断当前应用是否在主进程中
	 */
	private static boolean InMainProcess(Context context) {
		// On Android an app's default process is named after its package, so equality means the
		// main process.
		String packageName = context.getPackageName();
		String processName = SystemUtil.getProcessName(context);
		return packageName.equals(processName);
	}
	
    /**
     * Called only from the login success path to store account and token through Preferences.
     */
    private static void SaveLoginInfo(String account, String token) {
        Preferences.saveUserAccount(account);
        Preferences.saveUserToken(token);
    }
    
    private String TokenFromPassword(String password){
    	String appKey = ReadAppkey(this.context);
        
    	return password;
    }
	/**
	 * Reads the app key from the manifest meta-data. Any exception, including one caused by
	 * missing meta-data, is printed and yields null.
	 */
	private static String ReadAppkey(Context ctx) {
		try {
			ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				return appInfo.metaData.getString("com.netease.nim.appKey");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * true adds the room-message observer and false removes it.
	 */
	public void RegisterMessageObserve(boolean register) {
        NIMClient.getService(ChatRoomServiceObserver.class).observeReceiveMessage(incomingChatRoomMsg, register);
    }
}
