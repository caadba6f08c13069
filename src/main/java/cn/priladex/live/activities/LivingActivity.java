/*
 * Runs the anchor's live-broadcast screen. On creation it joins the IM chat room, builds the RTMP
 * and HLS push addresses from the logged-in user's templates, starts publishing the camera stream
 * and reports both addresses to the room service, then wires up the chat panel and a QR-code
 * dialog for the HLS player. Chat traffic reaches the screen as in-app broadcasts, which one
 * receiver class, registered once per action, turns into chat lines or member-join lookups.
 * Horizontal flings show or hide the cover overlay. Leaving goes through toExit, which leaves the
 * chat room, asks the server to stop the room and finishes only on success; onDestroy then
 * unpublishes the stream and unregisters the receivers.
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
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import cn.priladex.avd.MainBroadcaster;
import cn.priladex.avd.VideoRenderer;
import cn.priladex.im.ChatMessage;
import cn.priladex.im.ImManager;
import cn.priladex.live.LiveApplication;
import cn.priladex.live.R;
import cn.priladex.live.managers.RequestCallback;
import cn.priladex.live.managers.impl.RoomManagerImpl;
import cn.priladex.live.models.User;
import cn.priladex.live.utils.Constants;
import cn.priladex.live.utils.ToastUtil;
import cn.priladex.live.views.adapters.ChattingAdapter;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the exit, hang-up, camera-switch and QR buttons, and as the
 * listener for the gesture detector built in onCreate; among the gesture callbacks only onFling
 * does any work.
 */
public class LivingActivity extends Activity implements GestureDetector.OnGestureListener,View.OnClickListener{
    private static final String TAG = LivingActivity.class.getSimpleName();//activity tag
    /**
     * Action strings of the in-app broadcasts this screen listens for. Each one gets its own
     * receiver registered in chatRoomHandle, and the receiver branches on the action.
     */
    public static final String HANDLE_JOIN_CHAT_ROOM_BROADCAST="cn.priladex.live.joinChatRoom.broadcast";
    public static final String HANDLE_CHAT_ROOM_MEMBERS_BROADCAST="cn.priladex.live.chatRoomMembers.broadcast";
    public static final String HANDLE_USER_MSG_BROADCAST="cn.priladex.live.userMessage.broadcast";
    
    /**
     * Mirrors whether the coverView layout is visible and starts as visible, so onFling changes
     * the view only when a swipe would actually toggle it.
     */
    private boolean mCoverVisibilty = true;
    
    private View exitLivingView;
    private ImageView videoSwitchImg;
    private ImageView canceLianmaiImg;
    private TextView roomIdTxt;
    private ListView chatHistoryList;
    private EditText textEditorEdt;
    
    private View qrcodeView;
    /**
     * Created lazily in the WebView's onPageFinished, so it stays null until the QR page has
     * loaded once.
     */
    private AlertDialog qrcodeDialog;
    private ImageView liveqrcodeImg;
    
    private User user;//登录用户
    private ChattingAdapter mChatHistoryAdapter;//聊天室适配器
    /**
     * Filled in onCreate from the user's address templates before publishing. The RTMP address is
     * passed to publish, both addresses are sent to the room service, and the HLS address feeds
     * the QR-code URL.
     */
    private String rtmpPushUrl;
    private String hlsPushUrl;
    
    private GestureDetector detector;
    /**
     * Kept as fields only so onDestroy can unregister the same instances that chatRoomHandle
     * registered.
     */
    private MyBroadcastReciver mJoinChatRoomBroadcastReciver;
    private MyBroadcastReciver mRoomOnlineUsersBroadcastReciver;
    private MyBroadcastReciver mRoomMsgBroadcastReciver;
    
    private GLSurfaceView glView;
    /**
     * Set in broadcasterHandle; onDestroy null-checks it before unpublishing.
     */
    private MainBroadcaster mBroadcaster;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "######onCreate");
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_living);
        
        // Only warns with a toast when the IM client is not logged in; creation continues either
        // way.
        getUserStatus();
        
        String chatRoomId = LiveApplication.getApplication().getLoginChatRoomId();
        // The callback activity is set before joining, and the join result comes back as the join
        // broadcast handled by MyBroadcastReciver.
        ImManager.getInstance().setImCallbackActivity(LivingActivity.this);
        ImManager.getInstance().JoinChatRoom(chatRoomId);
        user = LiveApplication.getApplication().getLoginUser();
        
        // The stream name is the MCU room id and the user id joined by an underscore, so room "R1"
        // and id 7 give "R1_7". Both push URLs must be built before broadcasterHandle publishes
        // and before qrcodeInit reads hlsPushUrl.
        String streamName = user.getMcuRoomId()+"_"+user.getId();
        rtmpPushUrl = rtmpPushUrlHandle(streamName);
        hlsPushUrl = hlsPushUrlHandle(streamName);
        
        glView = (GLSurfaceView)findViewById(R.id.gl_view);
        // Needs glView and both push URLs to be set already, since it renders into the view and
        // publishes to rtmpPushUrl.
        broadcasterHandle();
        
        roomIdTxt = (TextView)findViewById(R.id.roomId);
        roomIdTxt.setText(user.getMcuRoomId());
        
        exitLivingView = findViewById(R.id.exitLiving);
        exitLivingView.setOnClickListener(this);
        exitLivingView = findViewById(R.id.exitLiving);
        
        canceLianmaiImg = (ImageView)findViewById(R.id.canceLianmai);
        canceLianmaiImg.setOnClickListener(this);
        
        videoSwitchImg = (ImageView)findViewById(R.id.videoSwitch);
        videoSwitchImg.setOnClickListener(this);
            
        liveqrcodeImg = (ImageView)findViewById(R.id.lqrcode_btn);    
        liveqrcodeImg.setOnClickListener(this);
        qrcodeInit();
            
        detector = new GestureDetector(this, this);
        chatRoomHandle();
    }
    
    @Override 
    public void onClick(View v) {
        // Each button id maps to one action; clicks from any other id are ignored.
        if(R.id.exitLiving == v.getId()){
            toExit();
        }else if(R.id.canceLianmai == v.getId()){
            // The hang-up button is visible only while the livecast status is lc_dialogue; see the
            // status listener in broadcasterHandle.
            mBroadcaster.hangup();
        }else if(R.id.videoSwitch == v.getId()){
            mBroadcaster.switchCamera();
        }else if(R.id.lqrcode_btn == v.getId()){
            toQrcode();
        }
    }

    private void getUserStatus(){
        StatusCode statusCode = NIMClient.getStatus();
        Log.d(TAG,"OnJoinChaRoom(),user StatusCode:"+statusCode);
        if(statusCode != StatusCode.LOGINED){
            ToastUtil.showToast("user StatusCode:"+statusCode);
        }
    }
    
    /**
     * rtmp push url handle
     */
    private String rtmpPushUrlHandle(String streamName){
        // Takes the user's RTMP address template and, when the template flag is found past its
        // first character, replaces every occurrence of the flag with the stream name. Otherwise
        // the address is returned unchanged.
        String rtmpPushUrl = user.getRtmpAddr();
        Log.i(TAG, "rtmpUrl,Template:"+rtmpPushUrl);
        if(rtmpPushUrl.indexOf(Constants.RTMP_HLS_TEMPLATE_FLAG)>0){
            rtmpPushUrl = rtmpPushUrl.replace(Constants.RTMP_HLS_TEMPLATE_FLAG, streamName);
        }
        
        Log.i(TAG, "rtmpUrl,Handle:"+rtmpPushUrl);
        return rtmpPushUrl;
    }
    
    
    /**
     * hls pushUrl handle
     */
    private String hlsPushUrlHandle(String streamName){
        // Writes the field as well as returning it, so the assignment in onCreate stores the same
        // value. A null or empty HLS address is returned unchanged, with no substitution.
        hlsPushUrl = user.getHlsAddr();
        Log.i(TAG, "hlsUrl,Template:"+hlsPushUrl);
        if(hlsPushUrl!=null && !"".equalsIgnoreCase(hlsPushUrl)){
            if(hlsPushUrl.indexOf(Constants.RTMP_HLS_TEMPLATE_FLAG)>0){
                hlsPushUrl = hlsPushUrl.replace(Constants.RTMP_HLS_TEMPLATE_FLAG, streamName);
            }
            Log.i(TAG, "hlsUrl,Handle:"+hlsPushUrl);
        }
        return hlsPushUrl;
    }
    
    /**
     * avd sdk process
     */
    private void broadcasterHandle(){
        
        // The renderer is bound to the GL view and shows the local camera preview, scaled with
        // Scale_Aspect_Full.
        VideoRenderer mRenderer = new VideoRenderer(glView);
        mRenderer.setScalingType(VideoRenderer.ScalingType.Scale_Aspect_Full);
        // 创建AVD主播端的对象(roomNo填入主播的房间号)
        mBroadcaster = MainBroadcaster.obtain(user.getMcuRoomId());
        mBroadcaster.setListener(new Livecast.Listener() {
            // 直播房间状态通知回调：需要 Override onLivecastStatus(LivecastStatus status)函数
            // onLivecastStatus函数的主要参数说明
            // status: 直播状态参数信息
            @Override
            public void onLivecastStatus(Livecast.LivecastStatus status) {
                Log.i(TAG, "setListener,onLivecastStatus,status:"+status);
                // Shows the hang-up button only while the livecast is in the lc_dialogue state and
                // hides it for every other status.
                if (status == Livecast.LivecastStatus.lc_dialogue)
                {
                    canceLianmaiImg.setVisibility(View.VISIBLE);                            
                }
                else
                {
                    canceLianmaiImg.setVisibility(View.GONE);                   
                }
            }
        });
        mBroadcaster.setListener2(new MainBroadcaster.Listener() {
            // 推流状态回调： 需要 Override onPublishResult(int result)函数
            // onPublishResult函数的主要参数说明
            // result: 推流状态错误码信息
            @Override
            public void onPublishResult(int result) {
                Log.i(TAG, "setListener2,onPublishResult,result:"+result);
                // Any nonzero result counts as a failed push and only produces a toast; publishing
                // is not retried here.
                if(result!=0){
                    //直播推流失败，提示用户
                    ToastUtil.showToast(getApplicationContext(),R.string.push_live_stream_error);
                }
            }
        });
        // The default capture size, 384 by 640 at up to 30 fps, is set on the engine before
        // publish so that the stream starts with it.
        AVDEngine.instance().setOption(AVDEngine.Option.eo_camera_capability_default,"{\"width\":384,\"height\":640,\"maxFPS\":30}");
        
        // A zero return from publish is taken as success, and it is the only case in which the
        // room service is told the new addresses.
        int publishResult = mBroadcaster.publish(rtmpPushUrl,mRenderer);
        if(publishResult==0){
            //调用管理平台更新直播地址
            updateLiveUrlHandle();
        }
    }

    /**
     * update live url
     */
    private void updateLiveUrlHandle() {
        // Sends the room id with both push URLs; hlsPushUrl may be null or empty if the user has
        // no HLS address. Failures only log and toast, so the stream keeps running even if the
        // server keeps its old addresses.
        RoomManagerImpl roomManagerImpl = new RoomManagerImpl();
        roomManagerImpl.updateLiveUrl(user.getRoomId(), rtmpPushUrl, hlsPushUrl).setCallback(
            new RequestCallback<String>(){
                @Override
                public void onSuccess(String msg) {
                    Log.i(TAG,"RoomServiceImpl.updateLiveUrl(),onSuccess(),msg:"+msg);
                }

                @Override
                public void onFailed(int code) {
                    Log.e(TAG,"RoomServiceImpl.updateLiveUrl(),onFailed(),code:"+code);
                    ToastUtil.showToast(getApplicationContext(),R.string.update_live_room_error);
                }

                @Override
                public void onException(Throwable exception) {
                    Log.e(TAG,"RoomServiceImpl.updateLiveUrl(),onException(),exception:"+exception);
                }                   
            }
        );
    }
    
    //聊天室处理
    private void chatRoomHandle(){
        chatHistoryList = (ListView) findViewById(R.id.chatting_history_lv);//聊天历史
        textEditorEdt = (EditText) findViewById(R.id.text_editor);//编辑框
        // The editor starts non-focusable so the soft keyboard does not appear until the chat
        // button is tapped.
        textEditorEdt.setFocusable(false);
        
        //聊天框布局
        LinearLayout mPaddingBtn = (LinearLayout) findViewById(R.id.chat_boxpadding_btn);
        // The padding block gets the screen height minus 340 dp, as computed by getPaddingHeight.
        LinearLayout.LayoutParams setHeightForPadding = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPaddingHeight());
        mPaddingBtn.setLayoutParams(setHeightForPadding);
        // Must run before the send button or the receivers can add messages, since both use
        // mChatHistoryAdapter.
        setAdapterForThis();
        
        //打开聊天输入框按钮
        ImageView mSendMsgImageView = (ImageView) findViewById(R.id.chat);
        mSendMsgImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout mSendMsgLayout1 = (LinearLayout) findViewById(R.id.send_message_linear_layout);
                mSendMsgLayout1.setVisibility(View.VISIBLE);

                LinearLayout sendMsgBoxStartBtnLayout = (LinearLayout)findViewById(R.id.view_button_line); 
                sendMsgBoxStartBtnLayout.setVisibility(View.GONE);

                // Making the editor focusable and requesting focus triggers the focus listener
                // below, which opens the soft keyboard.
                textEditorEdt.setFocusable(true);  
                textEditorEdt.setFocusableInTouchMode(true);  
                textEditorEdt.requestFocus();                   
            }

        });

        //发送按钮
        Button mSendBtn = (Button) findViewById(R.id.send_button);
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local echo is prefixed with the user's name, while only the raw text is sent
                // through ImManager.
                String msgText = user.getName() + " : " + textEditorEdt.getText().toString();
                ChatMessage msg = new ChatMessage(0, msgText);
                ImManager.getInstance().SendMessage(LiveApplication.getApplication().getLoginChatRoomId(), textEditorEdt.getText().toString());
                mChatHistoryAdapter.AddMesage(msg);
                // Setting the adapter again makes the list redraw with the appended message.
                chatHistoryList.setAdapter(mChatHistoryAdapter);
                textEditorEdt.setText("");
            }
        });

        //触摸聊天记录时取消编辑框焦点
        chatHistoryList.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Dropping focus here fires the focus listener's hide branch, which closes the
                // keyboard and swaps back to the chat button row.
                textEditorEdt.clearFocus();
                textEditorEdt.setFocusable(false);
                textEditorEdt.setFocusableInTouchMode(false);
                return false; // event not consumed, the list keeps handling it
            }
        });

        //编辑框取消后隐藏输入法，显示聊天按钮
        textEditorEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager inputManager = (InputMethodManager) textEditorEdt.getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.showSoftInput(textEditorEdt, 0);
                } else {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                    // Hides the send layout and shows the button row again, reversing what the
                    // chat button's click did.
                    LinearLayout mSendMsgLayout1 = (LinearLayout) findViewById(R.id.send_message_linear_layout);
                    mSendMsgLayout1.setVisibility(View.GONE);

                    LinearLayout sendMsgBoxStartBtnLayout = (LinearLayout) findViewById(R.id.view_button_line);
                    sendMsgBoxStartBtnLayout.setVisibility(View.VISIBLE);

                }
            }

        });
        
        // All three receivers use the same class and differ only in the single action their filter
        // accepts; all three are unregistered in onDestroy.
        IntentFilter joinChatRoomIntentFilter = new IntentFilter();
        joinChatRoomIntentFilter.addAction(LivingActivity.HANDLE_JOIN_CHAT_ROOM_BROADCAST);
        mJoinChatRoomBroadcastReciver = new MyBroadcastReciver();
        registerAppReceiver(mJoinChatRoomBroadcastReciver, joinChatRoomIntentFilter);
        
        IntentFilter roomUsersIntentFilter = new IntentFilter();
        roomUsersIntentFilter.addAction(LivingActivity.HANDLE_CHAT_ROOM_MEMBERS_BROADCAST);
        mRoomOnlineUsersBroadcastReciver = new MyBroadcastReciver();
        registerAppReceiver(mRoomOnlineUsersBroadcastReciver, roomUsersIntentFilter);
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LivingActivity.HANDLE_USER_MSG_BROADCAST); 
        mRoomMsgBroadcastReciver = new MyBroadcastReciver();
        registerAppReceiver(mRoomMsgBroadcastReciver, intentFilter);
    }

    /**
     * From API 33 the receiver is registered as not exported, so only broadcasts from inside the
     * app reach it.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 the platform's default export behaviour applies.
            registerReceiver(receiver, filter);
        }
    }
    
    /**
     * Leaves the chat room first, whatever the outcome of the later stop request. Stopping is
     * asynchronous: only onSuccess clears the saved live room id to 0 and finishes the screen. On
     * failure the user stays on the screen with a toast, and the chat room has already been left.
     */
    private void toExit(){
        //离开聊天室
        ImManager.getInstance().LeaveChatRoom(LiveApplication.getApplication().getLoginChatRoomId());
        int LiveRoomId = LiveApplication.getApplication().getLoginUser().getRoomId();
        RoomManagerImpl roomManagerImpl = new RoomManagerImpl();
        roomManagerImpl.stop(LiveRoomId).setCallback(
            new RequestCallback<String>(){
                @Override
                public void onSuccess(String msg) {
                    LiveApplication.getApplication().saveLoginLiveRoomId(0);//清除直播间id
                    Log.i(TAG,"roomServiceImpl.stop.onSuccess,msg:"+msg);
                    finish();
                }
                @Override
                public void onFailed(int code) {
                    Log.e(TAG,"roomServiceImpl.stop.onFailed,code:"+code);
                    ToastUtil.showToast(getApplicationContext(),R.string.stop_live_room_error);
                }

                @Override
                public void onException(Throwable exception) {
                    Log.e(TAG,"roomServiceImpl.stop.onException,exception:"+exception);
                    ToastUtil.showToast(getApplicationContext(),R.string.stop_live_room_error);
                }
            }            
        );
    }
    
    private void toQrcode(){
        // Does nothing until the QR page has loaded once and created the dialog.
        if(qrcodeDialog!=null){
            qrcodeDialog.show();
        }
    }
    
    private void qrcodeInit(){
        // Nests two addresses. The HLS URL is encoded as the src of the admin HLS player page, and
        // that whole player address is encoded again as the src of the admin QR-code page, so the
        // QR code opens the player for this stream.
        String surl = "http://"+user.getServerAdminAddr()+Constants.SERVER_ADMIN_QRCODE+"?src="+Uri.encode("http://"+user.getServerAdminAddr()+Constants.SERVER_ADMIN_HLSPLAYER+"?src="+Uri.encode(hlsPushUrl));
        Log.i(TAG, "hls qrcode url:"+surl);
        qrcodeView = this.getLayoutInflater().inflate(R.layout.dialog_qrcode,null);
        
        WebView qrcontent = (WebView)qrcodeView.findViewById(R.id.webview_qrcode);
        qrcontent.getSettings().setJavaScriptEnabled(true);
        // Hidden until the page finishes loading, then made visible in onPageFinished.
        qrcontent.setVisibility(View.GONE);
        qrcontent.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                view.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
                // The first finished load only builds the dialog without showing it; any later
                // finished load shows the existing dialog.
                if(qrcodeDialog ==null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(LivingActivity.this);
                    if(qrcodeView!=null){
                        builder.setView(qrcodeView);                        
                    }
                    qrcodeDialog = builder.setPositiveButton("关闭",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            qrcodeDialog.dismiss();
                        }
                    }).create();
                }else{
                    Log.i(TAG,"hls qrcode,onPageFinished(),qrcodeDialog !=null");
                    qrcodeDialog.show();
                }
            }
        });
        qrcontent.loadUrl(surl);
    }
    
    //setAdapter
    private void setAdapterForThis() {
        // Starts with an empty list; the send button and the message receiver append to it through
        // AddMesage.
        List<ChatMessage> mMessages = new ArrayList<ChatMessage>();

        mChatHistoryAdapter = new ChattingAdapter(this, mMessages);

        chatHistoryList.setAdapter(mChatHistoryAdapter);
    }
    
    private void HandleNotiFication(final IMMessage message) {
        // Only chat room notifications reach here, so the attachment is cast to
        // ChatRoomNotificationAttachment. Messages without an attachment or without targets are
        // dropped.
        if (message.getAttachment() != null) {
            final ChatRoomNotificationAttachment attachment = (ChatRoomNotificationAttachment) message.getAttachment();
            List<String> targets = attachment.getTargets();
            if (targets != null) {
                HandleMemberChanged(attachment.getType(), targets);
            }
        }
    }
    
    private void HandleMemberChanged(NotificationType type, List<String> accounts) {
        // Only member-join notifications are acted on; every other notification type falls through
        // and is ignored.
        switch (type) {
        case ChatRoomMemberIn:
            SaveChatRoomMember(accounts);
            break;
        }
    }
    
    private void SaveChatRoomMember(List<String> accounts) {
        ChatRoomService chatRoomService = NIMClient.getService(ChatRoomService.class);
        // Looks up the joined accounts in the chat room whose id is the user's room id converted
        // to a string.
        chatRoomService.fetchRoomMembersByIds(String.valueOf(user.getRoomId()), accounts)
        .setCallback(new com.netease.nimlib.sdk.RequestCallback<List<ChatRoomMember>>() {
            @Override
            public void onSuccess(List<ChatRoomMember> chatRoomMembers) {
                for (ChatRoomMember s : chatRoomMembers) {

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
    
    //计算聊天框高度
    private int getPaddingHeight() {
        //获得手机窗口对象
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        //获得屏幕高度
        int height = wm.getDefaultDisplay().getHeight();
        // Converts the pixel height to dp with rounding; for example, 1920 px at density 3 gives
        // 640 dp.
        float scale = ImManager.getInstance().getContext().getResources().getDisplayMetrics().density;
        int dp = (int) ((height / scale) + 0.5f);
        
        Log.i(TAG, "height====" + height);
        
        // Subtracts 340 dp and converts back to pixels: (640 - 340) * 3 + 0.5 = 900.5, truncated
        // to 900 px.
        return (int) ((dp - 340) * scale + 0.5f);
    }
    

    private static String getTargetNicks(final ChatRoomNotificationAttachment attachment) {
        StringBuilder sb = new StringBuilder();
        attachment.getTargets();
        List<String> nicks = attachment.getTargetNicks();
        if (attachment.getTargetNicks() != null) {
            for (int i = 0; i < nicks.size(); i++) {
                sb.append(",");
            }

            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Routes touches that no child view consumed to the gesture detector, so that onFling can
        // fire.
        return detector.onTouchEvent(me);
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }
    
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // A fling must move more than 120 px along an axis. With a minimum velocity of 0, any
        // nonzero speed in that direction passes.
        final float FLING_MIN_DISTANCE = 120;
        final float FLING_MIN_VELOCITY = 0;
        float beginX = e1.getX();
        float endX = e2.getX();
        float beginY = e1.getY();
        float endY = e2.getY();

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.coverView);
        // The horizontal checks come first, so a diagonal fling that moves over 120 px sideways
        // counts as left or right even if it also moved vertically. For example, a fling from x
        // 500 to x 300 is a 200 px left fling, which shows the cover if it is hidden.
        if (beginX - endX > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {// 左滑
            if (!mCoverVisibilty) {
                layout.setVisibility(View.VISIBLE);                
                mCoverVisibilty = true;

            } 
            //0可见  4不可见
        } else if (endX - beginX > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {// 右滑
            if (mCoverVisibilty) {
                // INVISIBLE hides the cover but keeps its space in the layout.
                layout.setVisibility(View.INVISIBLE);
                mCoverVisibilty = false;                    
            } 
        } else if (beginY - endY > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {// 上滑
            // Vertical flings only show a toast with the horizontal velocity; they change no
            // state.
            Toast.makeText(this, velocityX + "上滑", Toast.LENGTH_SHORT).show();
        } else if (endY - beginY > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {// 下滑
            Toast.makeText(this, velocityX + "下滑", Toast.LENGTH_SHORT).show();
        }
        
        // Returns false whichever branch ran.
        return false;
    }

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
    protected void onRestart() {
        // These lifecycle overrides only log before calling through; onDestroy is the exception
        // and also releases the stream and the receivers.
        Log.d(TAG, "######onRestart");
        super.onRestart();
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
        // Unpublishes before destroying the room object, and only if broadcasterHandle got as far
        // as creating it.
        if (null != mBroadcaster) {
            mBroadcaster.unpublish();
            Livecast.destoryRoom(mBroadcaster);
        }
        //广播注销
        unregisterReceiver(mJoinChatRoomBroadcastReciver);
        unregisterReceiver(mRoomOnlineUsersBroadcastReciver);
        unregisterReceiver(mRoomMsgBroadcastReciver);
        //注销Im收消息回调
        ImManager.getInstance().RegisterMessageObserve(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "######onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the default finish from skipping the server stop; if the
        // stop fails, the screen stays open.
        if(KeyEvent.KEYCODE_BACK == keyCode){
            // toExit finishes the screen once the room is stopped
            toExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
    * 直播间广播接收者
    */
    private class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        // One receiver class serves all three actions and branches on the action string.
        String action = intent.getAction();
        
            if(action.equals(LivingActivity.HANDLE_USER_MSG_BROADCAST)){
                // The message arrives in the "room_msg" extra. Notification messages go to member
                // handling, and every other type is appended to the chat list as "nick : content".
                ChatRoomMessage roomMsg = (ChatRoomMessage) intent.getSerializableExtra("room_msg");
                final MsgTypeEnum type = roomMsg.getMsgType();
                if (type == MsgTypeEnum.notification) {
                    HandleNotiFication(roomMsg);
                } else {
                    String msgContent = roomMsg.getFromNick()+" : ";
                    msgContent+=roomMsg.getContent().toString();
                    ChatMessage msg = new ChatMessage(0, msgContent);
                    mChatHistoryAdapter.AddMesage(msg);
                    chatHistoryList.setAdapter(mChatHistoryAdapter);
                }
                
            }else if(action.equals(LivingActivity.HANDLE_CHAT_ROOM_MEMBERS_BROADCAST)){
                ChatRoomMember[] roomMembers = (ChatRoomMember[]) intent.getSerializableExtra("chat_room_user_list");
                int roomMemberSize = intent.getIntExtra("chat_room_user_list_size", 0);
                
            }else if(action.equals(LivingActivity.HANDLE_JOIN_CHAT_ROOM_BROADCAST)){
                // The join result defaults to -1 when the extra is missing; only 0 triggers
                // fetching the online user list for the room.
                int joinRes = intent.getIntExtra("join_chatRoom_code", -1);
                
                if(joinRes==0){
                    ImManager.getInstance().GetRoomOnlineUserList(String.valueOf(user.getRoomId()));
                }
            }
        }
    }
}
