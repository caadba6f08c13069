/*
 * Sets up each app process: the IM manager starts in every process, while only the main process
 * loads LiveSetting, points the AV engine's dump and log files at time-stamped paths, and starts
 * the engine with the server URL and keys of the saved login. Login data lives in the private
 * "login_info" preferences file, written by saveLoginUser and the narrower save helpers and read
 * back by getLoginUser. scheduleLiveRoom asks the engine for a room; the listener's
 * onScheduleRoomResult then stores the returned room id, reports it to the server and opens
 * LivingActivity. getApplication returns null until onCreate has run.
 */
package cn.priladex.live;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.RoomInfo;
import cn.priladex.im.ImManager;
import cn.priladex.live.activities.LivingActivity;
import cn.priladex.live.managers.RequestCallback;
import cn.priladex.live.managers.impl.UserManagerImpl;
import cn.priladex.live.models.User;
import cn.priladex.live.utils.LiveSetting;
import cn.priladex.live.utils.ToastUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LiveApplication extends Application {
	private static final String TAG = LiveApplication.class.getSimpleName();
	/**
	 * Assigned in onCreate; gives static code such as getApplication access to this instance.
	 */
	static LiveApplication myself;
	/**
	 * Filled in onCreate and checked again in onTerminate so both use the same process decision.
	 */
	private String mProcessName;


	/**
	 * Only a process with exactly this name initialises and tears down the AV engine; other
	 * processes of the app have different names.
	 */
	private static final String activityProcessName = "cn.priladex.live";

	
    public static LiveApplication getApplication() {
		return myself;
	}
    
    /**
     * Finds this process's name by matching its pid against the running processes; if no entry
     * matches, "" is returned, which never equals the main name, so engine setup is skipped.
     */
    private String getCurProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String processName = "";
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                break;
            }
        }
        return processName;
}


    @Override  
    public void onCreate() {
        super.onCreate();
        myself = this;
    	Log.i(TAG, "onCreate, begin init Live");
	    // Runs before the process check, so every process gets the IM manager.
	    ImManager.getInstance().init(this);
	    
		mProcessName = getCurProcessName();
		Log.i(TAG, "LiveApplication, processName:" + mProcessName);

	    // only the main process initializes the engine
	    if (mProcessName.equals(activityProcessName)) {
		    // From here on the work runs in the main process only.
		    LiveSetting.getInstance().init(this);
		    // init engine
		    DateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
		    // Dump and log names carry the start time to the second, so each launch writes new
		    // files instead of overwriting old ones.
		    String dumpfile = "/sdcard/cn_priladex_avd" + format.format(new Date()) + ".dump";
		    AVDEngine.instance().setDumpFile(dumpfile);
		    String logfile = "/sdcard/cn_priladex_avd" + format.format(new Date()) + ".log";
		    AVDEngine.instance().setLogParams("debug verbose", logfile);
		    User loginUser = getLoginUser();
		    if(loginUser != null) {
			    // The engine is initialised only when server URL, access key and secret key are
			    // all non-empty; after logout they are "", so no init happens.
			    if ((!"".equalsIgnoreCase(loginUser.getMcuServerurl())) && !"".equalsIgnoreCase(loginUser.getAccessKey()) && !"".equalsIgnoreCase(loginUser.getSecretKey()))
			    {
				    AVDEngine.instance().init(getApplicationContext(), avdengine_listener, loginUser.getMcuServerurl(), loginUser.getAccessKey(), loginUser.getSecretKey());
				    //setUserInfo
				    cn.priladex.avd.User avdUser = new cn.priladex.avd.User(loginUser.getId(), loginUser.getName(), "");
				    // The return code of setUserInfo is only logged; startup goes on either way.
				    int ret = AVDEngine.instance().setUserInfo(avdUser);
				    Log.i(TAG, "AVDEngine,setUserInfo Return:" + ret);
			    }
		    }

	    }
    
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
	    // Same process test as onCreate, so only the process that initialised the engine
	    // uninitialises it.
	    if (mProcessName.equals(activityProcessName)) {
		    AVDEngine.instance().uninit();
		    Log.i(TAG, "onTerminate, after uninit AVDEngine ");
	    }
    }

    /**
     * Passed to AVDEngine.init in onCreate; the engine reports init, room and uninit results
     * through these callbacks.
     */
    public AVDEngine.Listener avdengine_listener = new AVDEngine.Listener() {

        public void onInitResult(int result)
        {
            Log.i(TAG, "onInitResult" + " result:" + result);
	        // Zero means success; any other value is shown to the user with the code appended to
	        // the message.
	        if (result != 0)
	        {
		        String msg = getString(R.string.avd_init_failed) + result;
		        ToastUtil.showToast(msg);
	        }

        }

        public void onUninitResult(int reason)
        {
        	Log.i(TAG, "onUninitResult" + " reason:" + reason);
        }
        
        public void onGetRoomResult(int result, RoomInfo roomInfo)
        {
        	Log.i(TAG, "onScheduleRoomResult,result="+result+",roomId="+roomInfo.toString());
        }

        @Override
        public void onFindRoomsResult(int result, List<RoomInfo> listRoomInfo) {

        }

        public void onScheduleRoomResult(int result, String roomId)
        {
        	// A non-zero result only logs; no room id is saved and no activity starts.
        	if (result != 0) {
        		Log.e(TAG, "onScheduleRoomResult,result="+result+",mcuRoomId="+roomId);
        	}else {
        		Log.i(TAG, "onScheduleRoomResult,result="+result+",mcuRoomId="+roomId);
    			//创建房间成功以后,需要将返回的mcu_room_id发送信令到服务器
    			LiveApplication app = LiveApplication.this;
    			// The room id is saved locally first, so getLoginUser returns it even if the
    			// server update below fails.
    			app.saveLoginMcuRoomId(roomId);
    			String userId = app.getLoginUser().getId();
    			UserManagerImpl userManager = new UserManagerImpl();
    			// The server update is asynchronous; its failure only shows a toast, and the
    			// activity below is started regardless.
    			userManager.updateMcuRoomId(userId, roomId).setCallback(new RequestCallback<String>() {
					@Override
					public void onSuccess(String responseInfo) {
						Log.i(TAG, "UserServiceImpl.updateMcuRoomId(),onSuccess(),msg:"+responseInfo);
					}
					
					@Override
					public void onFailed(int errorCode) {
						Log.e(TAG, "UserServiceImpl.updateMcuRoomId(),,onFailed(),code:"+errorCode);
						ToastUtil.showToast(getApplicationContext(), R.string.create_live_room_error);
					}
					
					@Override
					public void onException(Throwable exception) {
						Log.e(TAG, "UserServiceImpl.updateMcuRoomId(),,onException(),exception:"+exception);
						ToastUtil.showToast(getApplicationContext(), R.string.create_live_room_error);
					}
				});
				
    			//start livingActivity;
                Intent myIntent = new Intent(LiveApplication.getApplication(), LivingActivity.class);
                // NEW_TASK is needed because the activity is started from an Application context
                // rather than from an Activity.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
    		}
        }       

        public void onCancelRoomResult(int result, String roomId)
        {
        }
    };
	
	/**
	 * Returns only the engine's immediate return code; the room id arrives later through
	 * onScheduleRoomResult.
	 */
	public int scheduleLiveRoom(String appId, String title) {
		Log.i(TAG, "scheduleLiveRoom,appId="+appId+",title="+title);
		RoomInfo roomInfo = new RoomInfo();
		roomInfo.setRoomName(title);
		roomInfo.setAppRoomId(appId);
		// The room allows at most four attendees and four video and four audio streams.
		roomInfo.setMaxAttendee(4);
		roomInfo.setMaxVideo(4);
		roomInfo.setMaxAudio(4);
		roomInfo.setRoomMode(0xc0000000);

		return AVDEngine.instance().scheduleRoom(roomInfo);
	}

	/**
	 * Missing keys read as "" or 0, so this always returns a User object; after logout its fields
	 * are empty rather than the object being null.
	 */
	public User getLoginUser() {
		SharedPreferences preferences = getSharedPreferences("login_info", Context.MODE_PRIVATE);
		String userId = preferences.getString("userId", "");
		String userName = preferences.getString("userName", "");
		String sId = preferences.getString("sId", "");
		int liveRoomId = preferences.getInt("liveRoomId", 0);
		String mcuRoomId = preferences.getString("mcuRoomId", "");
		String rtmpAddr = preferences.getString("rtmpAddr", "");
		String hlsAddr = preferences.getString("hlsAddr", "");
		int customerId = preferences.getInt("customerId",0);
		String serverAdminAddr = preferences.getString("serverAdminAddr","");
		String serverUrl = preferences.getString("mcuServerurl","");
		String accessKey = preferences.getString("accessKey", "");
		String secretKey = preferences.getString("secretKey", "");

		User user = new User();
		user.setId(userId);
		user.setName(userName);
		user.setsId(sId);
		user.setRoomId(liveRoomId);
		user.setMcuRoomId(mcuRoomId);
		user.setRtmpAddr(rtmpAddr);
		user.setHlsAddr(hlsAddr);
		user.setServerAdminAddr(serverAdminAddr);
		user.setCustomerId(customerId);
		user.setMcuServerurl(serverUrl);
		user.setAccessKey(accessKey);
		user.setSecretKey(secretKey);

		return user;
	}

	/**
	 * liveRoomId and chatRoomId are not written here; saveLoginLiveRoomId and saveLoginChatRoomId
	 * set them separately.
	 */
	public void saveLoginUser(String userId,String userName,String sId,String mcuRoomId,
			String rtmpAddr,String hlsAddr,int customerId,String serverAdminAddr,String serverUrl,String accessKey, String secretKey) {
		SharedPreferences preferences = getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("userId", userId);
		editor.putString("userName", userName);
		editor.putString("sId", sId);
		editor.putString("mcuRoomId", mcuRoomId);
		editor.putString("rtmpAddr", rtmpAddr);
		editor.putString("hlsAddr", hlsAddr);
		editor.putInt("customerId", customerId);
		editor.putString("serverAdminAddr", serverAdminAddr);
		editor.putString("mcuServerurl", serverUrl);
		editor.putString("accessKey", accessKey);
		editor.putString("secretKey", secretKey);
		// commit() writes synchronously, so getLoginUser right after sees these values.
		editor.commit();
	}

	public void saveLoginMcuRoomId(String roomId) {
		SharedPreferences preferences = getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("mcuRoomId", roomId);
		editor.commit();
	}
	
	public void saveLoginLiveRoomId(int liveRoomId) {
		SharedPreferences preferences = getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("liveRoomId", liveRoomId);
		editor.commit();
	}
	
	public void saveLoginChatRoomId(String chatRoomId) {
		SharedPreferences preferences = getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("chatRoomId", chatRoomId);
		editor.commit();
	}
	
	/**
	 * Returns "" when no chat room id has been saved.
	 */
	public String getLoginChatRoomId() {
		SharedPreferences preferences = getSharedPreferences("login_info", Context.MODE_PRIVATE);
		return preferences.getString("chatRoomId", "");
	}
	
	/**
	 * Logout overwrites the stored values with "" and 0 instead of removing the keys, which is
	 * what makes onCreate skip engine init on the next start.
	 */
	public void logout () {
		SharedPreferences preferences = getSharedPreferences("login_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("userId", "");
		editor.putString("userName", "");
		editor.putString("sId", "");
		editor.putString("mcuRoomId", "");
		editor.putString("rtmpAddr", "");
		editor.putString("hlsAddr", "");
		editor.putInt("customerId", 0);
		editor.putString("serverAdminAddr", "");
		editor.putString("mcuServerurl", "");
		editor.putString("accessKey", "");
		editor.putString("secretKey", "");
		editor.putString("mcuRoomId", "");
		editor.putInt("liveRoomId", 0);
		editor.commit();
	}
}
