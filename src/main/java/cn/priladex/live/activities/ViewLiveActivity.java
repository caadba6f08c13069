/*
 * Plays a room's live stream and runs the chat room that goes with it. onCreate reads the room
 * from the launching Intent and joins its chat room through ImManager. It then starts playback
 * through LivecastPLViewer, builds a QR-code dialog from a WebView page, and wires the chat input.
 * Chat results arrive as in-app broadcasts that MyBroadcastReciver dispatches by action.
 * RtmpDialSwitchUI swaps the SurfaceView and the GLSurfaceView, and the call buttons, as the
 * viewer's state changes. onDestroy releases the viewer, unregisters the four receivers and drops
 * the kick-out observer.
 */
package cn.priladex.live.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.Livecast;
import cn.priladex.avd.VideoRenderer;
import cn.priladex.im.ChatMessage;
import cn.priladex.im.ImManager;
import cn.priladex.live.LiveApplication;
import cn.priladex.live.R;
import cn.priladex.live.managers.RequestCallback;
import cn.priladex.live.managers.impl.CommonManagerImpl;
import cn.priladex.live.models.Room;
import cn.priladex.live.models.User;
import cn.priladex.live.utils.Constants;
import cn.priladex.live.utils.LiveSetting;
import cn.priladex.live.utils.LivecastPLViewer;
import cn.priladex.live.utils.ScreenUtil;
import cn.priladex.live.utils.ToastUtil;
import cn.priladex.live.views.adapters.ChattingAdapter;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

public class ViewLiveActivity extends Activity implements
		GestureDetector.OnGestureListener, View.OnClickListener {

	private static final String TAG = ViewLiveActivity.class.getSimpleName();

	/**
	 * Action names that MyBroadcastReciver matches. A user-message broadcast carries a
	 * ChatRoomMessage under the room_msg extra.
	 */
	public static final String HANDLE_USER_MSG_BROADCAST = "cn.priladex.live.userMessage.broadcast";
	/**
	 * Carries a ChatRoomMember array under chat_room_user_list and its count under
	 * chat_room_user_list_size.
	 */
	public static final String HANDLE_CHAT_ROOM_MEMBERS_BROADCAST = "cn.priladex.live.chatRoomMembers.broadcast";
	/**
	 * Carries an int under join_chatRoom_code, and only 0 leads to a request for the online-user
	 * list.
	 */
	public static final String HANDLE_JOIN_CHAT_ROOM_BROADCAST = "cn.priladex.live.joinChatRoom.broadcast";
	public static final String HANDLE_LIVE_OWER_EXIT_BROADCAST = "cn.priladex.live.owerExit.broadcast";

	private GLSurfaceView mGLSurfaceView;
	private SurfaceView mSurfaceView;
	private View loadingView;
	/**
	 * Read from the mediaCodec extra, and 0 when the extra is absent.
	 */
	private int codec = 0;
	private View exitView;
	private View qrcodeView;
	private GestureDetector detector;
	/**
	 * Precondition: the launching Intent must carry a Room under the room extra, because onCreate
	 * and every handler dereference it.
	 */
	private Room room = null;
	private ImageView lianmaiImg;
	private ImageView canceLianmaiImg;
	private ImageView videoSwitchImg;
	private ImageView owerSmallImg;
	private TextView owerNameTxt;
	private ImageView liveqrcodeImg;

	/**
	 * Mirrors the visibility of coverView. It starts true and only onFling changes it, so repeated
	 * flings in the same direction skip redundant visibility changes.
	 */
	private boolean mCoverVisibilty = true;

	private ListView chatHistoryList;
	private ChattingAdapter mChatHistoryAdapter;
	private EditText textEditorEdt;

	/**
	 * Each receiver is registered with its own filter in chatRoomHandle and unregistered in
	 * onDestroy. Android's unregisterReceiver throws for a receiver that was never registered, so
	 * these must be registered before the activity can be destroyed.
	 */
	private MyBroadcastReciver mJoinChatRoomBroadcastReciver;
	private MyBroadcastReciver mRoomOnlineUsersBroadcastReciver;
	private MyBroadcastReciver mRoomMsgBroadcastReciver;
	private MyBroadcastReciver mLiveOwerExitBroadcastReciver;

	/**
	 * Stays null until the QR page first finishes loading, and toQrcode does nothing before then.
	 */
	private AlertDialog qrcodeDialog;

	/**
	 * Set in playHandle, but it stays null if LivecastPLViewer.obtain throws, and onDestroy checks
	 * for that. The click handlers and RtmpDialSwitchUI use it directly.
	 */
	private LivecastPLViewer livecastPLViewer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "######onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_live);

		codec = getIntent().getIntExtra("mediaCodec", 0);
		room = (Room) getIntent().getSerializableExtra("room");

		// Only shows a toast when the IM client is not logged in, and onCreate goes on to join the
		// chat room either way.
		getUserStatus();

		// 设置监听类为当前观看直播的activity
		ImManager.getInstance().setImCallbackActivity(this);

		// 加入对应的聊天室
		ImManager.getInstance().JoinChatRoom(room.getChatRoomId());

		ScreenUtil.init(this);

		// 设置视频控制
		owerSmallImg = (ImageView) findViewById(R.id.owerSmallImage);
		owerNameTxt = (TextView) findViewById(R.id.owerName);
		// Starts an asynchronous fetch of the owner's icon. owerSmallImg is looked up just before
		// it so the callback has a view to fill.
		smallImageShowHandle();
		owerNameTxt.setText(room.getOwer().getName());
		loadingView = findViewById(R.id.LoadingView);
		mSurfaceView = (SurfaceView) findViewById(R.id.SurfaceView);
		mGLSurfaceView = (GLSurfaceView) findViewById(R.id.gl_view);
		// Must run after the SurfaceView, GL view and loading view are found, because the viewer
		// is handed all three.
		playHandle();

		// 设置退出按钮
		exitView = findViewById(R.id.exitView);
		exitView.setOnClickListener(this);

		// 设置链麦叉掉按钮
		lianmaiImg = (ImageView) findViewById(R.id.lianmai);
		lianmaiImg.setOnClickListener(this);

		canceLianmaiImg = (ImageView) findViewById(R.id.canceLianmai);
		canceLianmaiImg.setOnClickListener(this);

		videoSwitchImg = (ImageView) findViewById(R.id.videoSwitch);
		videoSwitchImg.setOnClickListener(this);

		// 链接二维码
		liveqrcodeImg = (ImageView) findViewById(R.id.lqrcode_btn);
		liveqrcodeImg.setOnClickListener(this);
		// Builds the QR URL from the logged-in user and the room, so both must already be
		// available.
		qrcodeInit();

		// 手势识别
		detector = new GestureDetector(this, this);

		// 聊天室的处理
		chatRoomHandle();

		// 监听聊天室被踢出的事件
		NIMClient.getService(ChatRoomServiceObserver.class).observeKickOutEvent(
				kickOutObserver, true);
	}

	/**
	 * 设置按钮监听事件的处理
	 */

	@Override
	public void onClick(View view) {
		// Exit leaves the chat room before closing the screen, the same sequence the back key runs
		// in onKeyDown.
		if (R.id.exitView == view.getId()) {
			ImManager.getInstance().LeaveChatRoom(room.getChatRoomId());
			onBackPressed();
			finish();
		} else if (R.id.lianmai == view.getId()) {
			// 切换视屏的操作
			livecastPLViewer.dialogue();
		} else if (R.id.canceLianmai == view.getId()) {
			// 切换视屏的操作
			livecastPLViewer.hangup();
		} else if (R.id.videoSwitch == view.getId()) {
			// 切换视屏的操作
			livecastPLViewer.switchCamera();
		}else if(R.id.lqrcode_btn == view.getId()){
			toQrcode();
		}
	}

	/**
	 * 开始播放
	 */
	private void playHandle() {
		// The renderer draws the stream onto the GL view, and watchRoom receives it below.
		VideoRenderer mVideoRenderer = new VideoRenderer(mGLSurfaceView);
		mVideoRenderer.setScalingType(VideoRenderer.ScalingType.Scale_Aspect_Full);
		try {
			// The engine state is only logged and does not change the flow.
			boolean isWorking = AVDEngine.instance().isWorking();
			Log.d(TAG, "LivecastPLViewer,obtain,isWorking:" + isWorking);

			// The viewer is keyed by the MCU room id as a string, and Livecast.destoryRoom
			// releases it in onDestroy.
			livecastPLViewer = LivecastPLViewer.obtain(String.valueOf(room
					.getMcuRoomId()));
			livecastPLViewer.setSurfaceView(mSurfaceView);
			livecastPLViewer.setLoadingView(loadingView);
			livecastPLViewer.setBroadcasterId(room.getOwer().getId());
			livecastPLViewer.setListener(new Livecast.Listener() {

				@Override
				public void onLivecastStatus(Livecast.LivecastStatus status) {
					Log.i(TAG, "onLivecastStatus,status:" + status);
				}
			});
			// Hands the viewer to RtmpDialSwitchUI, whose callbacks keep the visible view and
			// buttons in step with playback.
			livecastPLViewer
					.setListener2(new RtmpDialSwitchUI(livecastPLViewer));

			// Any exception in this block is logged and swallowed, so livecastPLViewer may be null
			// or only partly set up afterwards.
			livecastPLViewer.watchRoom(room.getRtmpUrl(), mVideoRenderer);
		} catch (Exception e) {
			Log.e(TAG, "LivecastPLViewer,obtain,watchRoom.Exception:" + e);
		}
	}

	/**
	 * Each override runs the base behaviour first and then adjusts the UI. onRtmpPlay shows the
	 * SurfaceView and only the lianmai button; onRtmpStop shows the GL view with the cancel and
	 * camera-switch buttons.
	 */
	class RtmpDialSwitchUI extends LivecastPLViewer.RtmpDialSwitch {

		public RtmpDialSwitchUI(LivecastPLViewer viewer) {
			super(viewer);
		}

		@Override
		public void onDialogueResult(int result) {
			Log.i(TAG, "RtmpDialSwitchUI,onDialogueResult,result:" + result);
			super.onDialogueResult(result);
			// A nonzero result ends the dialogue with hangup. The outer field is null-checked
			// because obtain may have failed.
			if (result != 0 && livecastPLViewer != null) {
				livecastPLViewer.hangup();
			}
		}

		@Override
		public void onRtmpPlay(String url) {
			super.onRtmpPlay(url);
			Log.i(TAG, "RtmpDialSwitchUI,onRtmpPlay, url:" + url);

			mSurfaceView.setVisibility(View.VISIBLE);
			mGLSurfaceView.setVisibility(View.GONE);

			lianmaiImg.setVisibility(View.VISIBLE);
			canceLianmaiImg.setVisibility(View.GONE);
			videoSwitchImg.setVisibility(View.GONE);
		}

		@Override
		public void onRtmpStop() {
			super.onRtmpStop();
			Log.i(TAG, "RtmpDialSwitchUI,onRtmpStop");

			mSurfaceView.setVisibility(View.GONE);
			mGLSurfaceView.setVisibility(View.VISIBLE);

			lianmaiImg.setVisibility(View.GONE);
			canceLianmaiImg.setVisibility(View.VISIBLE);
			videoSwitchImg.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 方法描述：查看二维码
	 */
	private void toQrcode() {
		if (null != qrcodeDialog) {
			qrcodeDialog.show();
		}
	}

	/**
	 * Loads the QR page into a hidden WebView straight away. The dialog is created only when the
	 * page finishes, so the QR button works only after loading completes.
	 */
	private void qrcodeInit() {
		// 获取二维码
		User user = LiveApplication.getApplication().getLoginUser();
		// Builds a URL for the admin qrcode page whose src points at the admin HLS player page.
		// That inner URL carries the room's HLS url as its own src. Each src is percent-encoded.
		String Surl = "http://" + user.getServerAdminAddr()
				+ Constants.SERVER_ADMIN_QRCODE + "?" + "src=" + Uri.encode("http://"
				+ user.getServerAdminAddr() + Constants.SERVER_ADMIN_HLSPLAYER + "?"
				+ "src=" + Uri.encode(room.getHlsUrl()));
		Log.i(TAG, "hls qrcode url:" + Surl);

		// Inflated without a parent so the same view can later become the dialog's content.
		qrcodeView = getLayoutInflater().inflate(R.layout.dialog_qrcode, null);

		WebView qrcontent = ((WebView) qrcodeView
				.findViewById(R.id.webview_qrcode));
		qrcontent.getSettings().setJavaScriptEnabled(true);
		// Hidden until onPageFinished shows it, so the dialog never displays a half-loaded page.
		qrcontent.setVisibility(View.GONE);

		qrcontent.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				view.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);

				// The first finished load only creates the dialog without showing it. Any later
				// onPageFinished call, which WebView can make more than once, pops the existing
				// dialog up.
				if (null == qrcodeDialog) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ViewLiveActivity.this);
					builder.setView(qrcodeView);
					qrcodeDialog = builder
							.setPositiveButton(
									"关闭",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The positive button just dismisses, and the dialog
											// object is kept for later toQrcode calls.
											qrcodeDialog.dismiss();
										}
									}).create();
				} else {
					Log.i(TAG, "hls qrcode,onPageFinished(),qrcodeDialog !=null");
					qrcodeDialog.show();
				}
			}
		});
		qrcontent.loadUrl(Surl);
	}
	
	/**
	 * 获取用户当前状态
	 */
	private void getUserStatus(){
		StatusCode code = NIMClient.getStatus();
		Log.d(TAG, "OnJoinChaRoom(),user StatusCode:"+code);
		// Any status other than LOGINED, such as still connecting, produces a toast showing the
		// code.
		if(code!=StatusCode.LOGINED){
			ToastUtil.showToast("user StatusCode:"+code);
		}
	}

	/**
	 * 拉取主播头像并显示在小图上
	 */
	private void smallImageShowHandle() {
		CommonManagerImpl commonManagerImpl = new CommonManagerImpl();
		// On success the bitmap replaces the small image. Failures and exceptions are only logged,
		// so the image stays as the layout set it.
		commonManagerImpl.getImageByUrl(room.getOwer().getIcon()).setCallback(
				new RequestCallback<Bitmap>() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						owerSmallImg.setImageBitmap(bitmap);
					}

					@Override
					public void onFailed(int code) {
						Log.e(TAG, "commonServiceImpl.getImageByUrl.onFailed,code:"
								+ code);
					}

					@Override
					public void onException(Throwable exception) {
						Log.e(TAG,
								"commonServiceImpl.getImageByUrl.onException,exception:"
										+ exception);
					}
				});
	}

	/**
	 * 处理聊天界面要实现的功能
	 */
	private void chatRoomHandle() {
		chatHistoryList = (ListView) findViewById(R.id.chatting_history_lv);
		textEditorEdt = (EditText) findViewById(R.id.text_editor);
		// Kept non-focusable until the chat icon is tapped, so the keyboard does not open on
		// start.
		textEditorEdt.setFocusable(false);

		// Gives the padding view a height computed from the screen, as getPaddingHeight shows.
		LinearLayout.LayoutParams setHeightForPadding = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, getPaddingHeight());
		LinearLayout mPaddinnBtn = (LinearLayout) findViewById(R.id.chat_boxpadding_btn);
		mPaddinnBtn.setLayoutParams(setHeightForPadding);

		// 为当前的主页设置适配器
		setAdapterForThis();

		// 设置发送消息图片响应按钮的监听，出现并获取焦点
		ImageView mSendMsgImageView = (ImageView) findViewById(R.id.chat);

		// Shows the send box, hides the button row and requests focus on the editor. Gaining focus
		// then makes the focus listener open the keyboard.
		mSendMsgImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LinearLayout) findViewById(R.id.send_message_linear_layout))
						.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.view_button_line))
						.setVisibility(View.GONE);
				textEditorEdt.setFocusable(true);
				textEditorEdt.setFocusableInTouchMode(true);
				textEditorEdt.requestFocus();
			}
		});

		// 设置发送消息按钮的监听
		Button mSendBtn = (Button) findViewById(R.id.send_button);
		mSendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The local line is prefixed with the user name, but only the raw text is
					// sent. Typing hi shows "<name> : hi" and sends "hi".
					String msgText = LiveSetting.getInstance().getUserName()
							+ " : " + textEditorEdt.getText().toString();
					ChatMessage msg = new ChatMessage(0, msgText);

					ImManager.getInstance().SendMessage(room.getChatRoomId(),
							textEditorEdt.getText().toString());

					// Echoes the message locally without waiting for a send result, and re-setting
					// the adapter redraws the list.
					mChatHistoryAdapter.AddMesage(msg);
					chatHistoryList.setAdapter(mChatHistoryAdapter);
					textEditorEdt.setText("");
				} catch (Exception e) {
				}
			}
		});

		// 监听list触摸，发送消息输入框失去焦点并消失
		chatHistoryList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Clearing focus and disabling focusability triggers the focus-loss branch below.
				// Returning false lets the list still scroll.
				textEditorEdt.clearFocus();
				textEditorEdt.setFocusable(false);
				textEditorEdt.setFocusableInTouchMode(false);
				return false;
			}
		});

		textEditorEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus opens the keyboard. Losing it hides the keyboard and swaps the
				// send box back to the button row.
				if (hasFocus)   //如果有焦点
				{
					InputMethodManager inputManager = (InputMethodManager) textEditorEdt
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(textEditorEdt, 0);
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);  //隐藏

					((LinearLayout) findViewById(R.id.send_message_linear_layout))
							.setVisibility(View.GONE);
					LinearLayout sendMsgBoxStartBtnLayout = (LinearLayout) findViewById(R.id.view_button_line);
					sendMsgBoxStartBtnLayout.setVisibility(View.VISIBLE);
				}
			}

		});

		// Four filters with one action each. The receivers share a class and dispatch on the
		// action inside onReceive.
		IntentFilter joinChatRoomIntentFilter = new IntentFilter();
		joinChatRoomIntentFilter.addAction(HANDLE_JOIN_CHAT_ROOM_BROADCAST);
		mJoinChatRoomBroadcastReciver = new MyBroadcastReciver();
		registerAppReceiver(mJoinChatRoomBroadcastReciver,
				joinChatRoomIntentFilter);

		IntentFilter roomUsersIntentFilter = new IntentFilter();
		roomUsersIntentFilter.addAction(HANDLE_CHAT_ROOM_MEMBERS_BROADCAST);
		mRoomOnlineUsersBroadcastReciver = new MyBroadcastReciver();
		registerAppReceiver(mRoomOnlineUsersBroadcastReciver, roomUsersIntentFilter);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(HANDLE_USER_MSG_BROADCAST);
		mRoomMsgBroadcastReciver = new MyBroadcastReciver();
		registerAppReceiver(mRoomMsgBroadcastReciver, intentFilter);

		IntentFilter liveOwerExitIntentFilter = new IntentFilter();
		liveOwerExitIntentFilter.addAction(HANDLE_LIVE_OWER_EXIT_BROADCAST);
		mLiveOwerExitBroadcastReciver = new MyBroadcastReciver();
		registerAppReceiver(mLiveOwerExitBroadcastReciver, liveOwerExitIntentFilter);
	}

	/**
	 * On API 33 and higher the receiver is registered with RECEIVER_NOT_EXPORTED, so only
	 * broadcasts from this app reach it; older releases use the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// The action is assumed non-null because each filter admits only one of the four
			// actions.
			if (action.equals(HANDLE_USER_MSG_BROADCAST)) {
				Log.i(TAG,
						"MyBroadcastReciver.onReceive:HANDLE_USER_MSG_BROADCAST");
				ChatRoomMessage roomMsg = (ChatRoomMessage) intent
						.getSerializableExtra("room_msg");

				// Builds the same "nick : text" form that locally sent messages use.
				String msgContent = roomMsg.getFromNick() + " : ";
				msgContent += roomMsg.getContent()
						.toString();

				Log.i(TAG,
						"MyBroadcastReciver.onReceive:HANDLE_USER_MSG_BROADCAST.msgContent:"
								+ msgContent);
				ChatMessage msg = new ChatMessage(0, msgContent);
				mChatHistoryAdapter.AddMesage(msg);

				chatHistoryList.setAdapter(mChatHistoryAdapter);
			} else if (action.equals(HANDLE_CHAT_ROOM_MEMBERS_BROADCAST)) {
				ChatRoomMember[] chatRoomMembers = (ChatRoomMember[]) intent
						.getSerializableExtra("chat_room_user_list");
				int roomMemberSize = intent.getIntExtra("chat_room_user_list_size", 0);
				// TODO 此处 聊天室人员列表待展示以及处理逻辑待补充
			} else if (action.equals(HANDLE_JOIN_CHAT_ROOM_BROADCAST)) {
				// The default of -1 covers a missing extra, and only 0 counts as joined.
				int result = intent.getIntExtra("join_chatRoom_code", -1);
				if (result == 0) {// 当前处于登录聊天室的状态
					// 登录了聊天室获取房间内人员状态
					ImManager.getInstance().GetRoomOnlineUserList(
							room.getChatRoomId());
				}
			} else if (action.equals(HANDLE_LIVE_OWER_EXIT_BROADCAST)) {

			}
		}
	}

	/**
	 * 设置聊天历史记录页的适配器
	 */
	private void setAdapterForThis() {
		// Chat history starts empty on every onCreate and is held only by the adapter.
		List<ChatMessage> mMessages = new ArrayList<ChatMessage>();
		mChatHistoryAdapter = new ChattingAdapter(ViewLiveActivity.this,
				mMessages);
		chatHistoryList.setAdapter(mChatHistoryAdapter);
	}

	/**
	 * 处理通知消息
	 */
	private void HandleNotiFication(IMMessage message) {
		// Expects any attachment to be a ChatRoomNotificationAttachment, and forwards it only when
		// it has a target list.
		if (message.getAttachment() != null) {
			ChatRoomNotificationAttachment attachment = (ChatRoomNotificationAttachment) message
					.getAttachment();
			List<String> targets = attachment.getTargets();

			if (targets != null) {
				HandleMemberChanged(attachment.getType(), targets);
			}
		}
	}

	/**
	 * 处理聊天室成员相关的通知
	 */
	private void HandleMemberChanged(NotificationType type,
			List<String> accounts) {
		// Only member-join notifications act, and every other type is ignored.
		switch (type) {
		case ChatRoomMemberIn:
			SaveChatRoomMember(accounts);
			break;
		default:
			break;
		}
	}

	private void SaveChatRoomMember(List<String> accounts) {
		// Fetches member details for the given account ids and stores each one in the room.
		// Failures and exceptions are ignored, so the room simply keeps no record of those
		// members.
		NIMClient.getService(ChatRoomService.class)
				.fetchRoomMembersByIds(room.getChatRoomId(), accounts)
				.setCallback(
						new com.netease.nimlib.sdk.RequestCallback<List<ChatRoomMember>>() {
							@Override
							public void onSuccess(
									List<ChatRoomMember> chatRoomMembers) {
								for (ChatRoomMember member : chatRoomMembers) {
									room.SaveChatRoomMember(member);
								}
							}

							@Override
							public void onFailed(int code) {
							}

							@Override
							public void onException(Throwable throwable) {

							}
						});
	}

	/**
	 * 动态获取高度进行计算的方式
	 */
	private int getPaddingHeight() {
		// Converts the screen height to dp, subtracts a fixed 340 dp and converts back to pixels.
		// For 1920 px at density 3.0: 1920 / 3 + 0.5 = 640 dp, 640 − 340 = 300, 300 × 3 + 0.5 =
		// 900 px.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();

		// The density comes from ImManager's context rather than this activity.
		float scale = ImManager.getInstance().getContext().getResources()
				.getDisplayMetrics().density;
		int heightP = (int) (height / scale + 0.5f); // 屏幕高度换算为dp
		Log.i(TAG, "height====" + height);
		int cha = heightP - 340; // 已知的高度差
		return (int) (cha * scale + 0.5f);
	}

	/**
	 * Joins target nicknames with commas and drops the trailing comma, so ["a", "b"] gives "a,b".
	 * A null or empty list gives "".
	 */
	private static String getTargetNicks(
			ChatRoomNotificationAttachment attachment) {
		StringBuilder sb = new StringBuilder();
		attachment.getTargets();
		List<String> nicks = attachment.getTargetNicks();
		if (attachment.getTargetNicks() != null) {
			for (int i = 0; i < nicks.size(); i++) {
				sb.append(nicks.get(i)).append(",");
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
		}
		return sb.toString();
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Every touch the activity receives goes to the gesture detector, whose result becomes the
		// return value.
		return this.detector.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The distance threshold is in pixels. A minimum velocity of 0 accepts any nonzero speed
		// along the axis.
		float minMove = 120; // 最小滑动距离
		float minVelocity = 0; // 最小滑动速度
		float beginX = e1.getX();
		float endX = e2.getX();
		float beginY = e1.getY();
		float endY = e2.getY();

		LinearLayout layout = (LinearLayout) findViewById(R.id.coverView);
		// Horizontal flings are checked first, and a vertical fling is handled only when neither
		// horizontal test passes. A start x of 400 and end x of 200 is a 200 px move left, which
		// shows the cover.
		if ((beginX - endX) > minMove && Math.abs(velocityX) > minVelocity) {
			// Fling left
			if (!mCoverVisibilty) {
				layout.setVisibility(View.VISIBLE);
				mCoverVisibilty = true;
			}
		} else if ((endX - beginX) > minMove
				&& Math.abs(velocityX) > minVelocity) {
			// Fling right
			if (mCoverVisibilty) {
				layout.setVisibility(View.INVISIBLE);
				mCoverVisibilty = false;
			}
		} else if ((beginY - endY) > minMove
				&& Math.abs(velocityY) > minVelocity) {
			// Fling up
			Toast.makeText(ViewLiveActivity.this, velocityX + "上滑",
					Toast.LENGTH_SHORT).show();
		} else if ((endY - beginY) > minMove
				&& Math.abs(velocityY) > minVelocity) {
			// Fling down
			Toast.makeText(ViewLiveActivity.this, velocityX + "下滑",
					Toast.LENGTH_SHORT).show();
		}
		// Always reports the fling as unhandled.
		return false;
	}

	/**
	 * The remaining gesture callbacks are required by the listener interface and do nothing.
	 */
	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onStart() {
		Log.d(TAG, "######onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "######onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "######onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "######onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "######onDestroy");
		super.onDestroy();
		// Ends any dialogue, releases the viewer and then destroys its room, in that order.
		if (livecastPLViewer != null) {
			livecastPLViewer.hangup();
			livecastPLViewer.release();
			Livecast.destoryRoom(livecastPLViewer);
		}
		// Matches the four registrations made in chatRoomHandle.
		unregisterReceiver(mJoinChatRoomBroadcastReciver);
		unregisterReceiver(mRoomOnlineUsersBroadcastReciver);
		unregisterReceiver(mRoomMsgBroadcastReciver);
		unregisterReceiver(mLiveOwerExitBroadcastReciver);
		
		// Passes false to ImManager's message-observer switch.
		ImManager.getInstance().RegisterMessageObserve(false);
		NIMClient.getService(ChatRoomServiceObserver.class).observeKickOutEvent(
				kickOutObserver, false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "######onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leaves the chat room before closing, like the exit button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ImManager.getInstance().LeaveChatRoom(room.getChatRoomId());
			onBackPressed();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy. A kick-out leaves the chat room and
	 * closes this screen.
	 */
	private Observer<ChatRoomKickOutEvent> kickOutObserver = new Observer<ChatRoomKickOutEvent>() {
		// Created with the instance, so it exists when onCreate registers it. It uses the room
		// field, which onCreate sets before that registration.
		@Override
		public void onEvent(ChatRoomKickOutEvent chatRoomKickOutEvent) {
			Log.i(TAG, "ChatRoom KickOut Event");
			ImManager.getInstance().LeaveChatRoom(room.getChatRoomId());
			finish();
		}
	};
}
