/*
 * Wraps a native engine behind a process-wide singleton, turning Java calls into native calls and
 * native callbacks into calls on an app-supplied Listener. The constructor loads the shared
 * library and takes a native engine handle. Each public init variant first runs initJava, which
 * sets up native Android globals, probes hardware H.264/VP8 encoders, starts NetworkProber, builds
 * the callback Handler and a native listener, then creates the connection factory; only if that
 * returns 0 does the variant's own native init run. Native results reach SDKListener, which posts
 * Messages to listenerHandler, and the handler forwards them to listener4cb. uninit frees the
 * native listener and resets the engine state, so init is needed again afterwards.
 */
package cn.priladex.avd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.webrtc.MediaCodecVideoEncoder;

public class AVDEngine 
{
	/**
	 * log2SDK sends the ordinal, not the name, so the declaration order is what native code sees;
	 * reordering or inserting a constant changes the severity it receives.
	 */
	public enum LoggingSeverity {
		LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR
	}
	/**
	 * setOption and getOption also pass the ordinal, so inserting or reordering a constant shifts
	 * the number of every later option sent to native code.
	 */
	public enum Option {
		eo_camera_mode_frontback,
		eo_camera_capability_default,
		eo_video_quality_publish_default,
		eo_video_ration_default,
		eo_video_quality_subscribe_default,
		eo_video_publish_svc_default,
		eo_video_codec_priority,
		eo_demo_urlbase_liverecord,
		eo_data_channel_tcp_priority,
		eo_network_proxy, // wyproxy://ip:port;wusername:wpassword;proxy://ip:port;username:password;tservice://ip
		eo_video_resolution_16balign,
		eo_video_swapwh_by_rotation, //"true" swap by rotation. in fact, after swapwh call. this is "false", other is "true". for compatible reason.
		eo_video_codec_hw_priority, //true-h264; false-vp8

		eo_audio_aec_LowLatencyModeDelayEstimate,
		eo_audio_aec_HighLatencyModeDelayEstimate,
		eo_audio_agc_PlayoutGainMultipleValue,

		eo_test_rtc_string_1,
		eo_test_rtc_int_1,

		eo_video_codec_support_h264hw
	}
	/**
	 * Implemented both by the app, whose object is stored as listener4cb, and by SDKListener,
	 * which native code calls; every callback carries an int error code first.
	 */
	public interface Listener {
		void onInitResult(int error);
		void onUninitResult(int error);
	    void onGetRoomResult(int error, RoomInfo roomInfo);
		void onFindRoomsResult(int error, List<RoomInfo> rooms);
		void onScheduleRoomResult(int error, String roomId);
		void onCancelRoomResult(int error, String roomId);
	}

	/**
	 * A bare library name, as System.loadLibrary expects; it is read once in the constructor, so
	 * setSOName only has effect before the first instance() call.
	 */
	private static String soName = "cn_priladex_avd_so";
	public static void setSOName(String so_name) {
		soName = so_name;
	}
	/**
	 * Runs through ToolKit.runOnMainThreadSync; initHandler relies on it so the Handler is built
	 * on that thread and bound to its Looper.
	 */
	public static void runOnLoopThreadSync(Runnable r) {
		ToolKit.runOnMainThreadSync(r);
	}
	public static void runOnMainThreadAsync(Runnable r) {
	    ToolKit.runOnMainThreadAsync(r);
	}
	private static final String TAG = "AVDEngine";

	/**************************************************************************/
	/*************************construct*****************************************/
	public static AVDEngine instance()
	{
		// The holder class builds INSTANCE on the first call, once, under JVM class-initialization
		// locking; if the constructor throws, this call fails with ExceptionInInitializerError and
		// later calls with NoClassDefFoundError.
		return SingletonHolder.INSTANCE;
	}
	private static class SingletonHolder
	{
		static final AVDEngine INSTANCE = new AVDEngine();
	}
	/**
	 * A zero handle from nativegetEngine is treated as failure, so no instance exists without a
	 * native engine.
	 */
	private AVDEngine()
	{
        Log.i(TAG, "loadLibrary " + soName + ".so  abs:" + Build.CPU_ABI +" model:" + Build.MODEL);
		System.loadLibrary(soName);
		nativeEngine = nativegetEngine(); //required.
		if (0 == nativeEngine) {
			throw new RuntimeException("Failed to Create Engine!");
		}
	}

	/**************************************************************************/
	/**************************init and uninit***********************************/
	public Context getContext() {
	    return appcontext;
    }
	private Context appcontext = null;
	/**
	 * Always passes usedCamera true to initJava; if initJava returns nonzero (already initialized,
	 * or -1 when globals fail) that code is returned and no native init happens.
	 */
	public int init(Context context, Listener listener4cb, String ssServerUrl, String appid_base64, String secretkey_base64)
	{
		Log.d(TAG, "initwithsecretkey");
		int smerror = this.initJava(context, listener4cb, ssServerUrl, true);
		if (0 == smerror) {
			smerror = nativeinit(nativeListener, ssServerUrl, appid_base64, secretkey_base64);
		}

		return smerror;
	}

	public int init(Context context, Listener listener4cb, String ssServerUrl, String appid_base64, String secretkey_base64, boolean usedCamera)
    {
        Log.d(TAG, "initwithsecretkey2");
        int smerror = this.initJava(context, listener4cb, ssServerUrl, usedCamera);
        if (0 == smerror) {
            smerror = nativeinit(nativeListener, ssServerUrl, appid_base64, secretkey_base64);
        }

        return smerror;
    }

    /**
     * Same Java-side setup as the secret-key variant with usedCamera true, then a token-based
     * native init with the same native listener.
     */
    public int init(Context context, Listener listener4cb, String ssServerUrl, String token)
    {
        Log.d(TAG, "initwithtoken");
        int smerror = this.initJava(context, listener4cb, ssServerUrl, true);
        if (0 == smerror) {
            smerror = nativeinitWithToken(nativeListener, ssServerUrl, token);
        }

        return smerror;
    }

	/**
	 * The base64 config goes into initJava's server-URL slot, where it is only logged; the logged
	 * time span is in nanoseconds and covers both Java and native setup.
	 */
	public int initWithOEM(Context context, Listener listener4cb, String config_encodebase64, String config_md5_hexstr, boolean usedCamera)
	{
		Log.i(TAG, "initWithOEM begin...");
		long start_time = System.nanoTime();

		int smerror = this.initJava(context, listener4cb, config_encodebase64, usedCamera);
		if (0 == smerror) {
			smerror = nativeinitWithOEM(nativeListener, config_encodebase64, config_md5_hexstr);
			long time_span = System.nanoTime() - start_time;
			Log.i(TAG, "initWithOEM end. timespan=" + time_span);
		}
		return smerror;
	}

	/**
	 * Returns ErrorCode.Err_Already_Initialized when native already reports working, -1 when
	 * native globals fail, otherwise 0; appcontext is already stored before the -1 path returns.
	 */
	private int initJava(Context context, Listener listener4cb, String ssServerUrl, boolean usedCamera)
	{
		Log.i(TAG, "initJava, context:" + context + ",listener:" + listener4cb
				+ ",severuri:" + ssServerUrl
				+ ",usedcamera=" + usedCamera);
		int error = 0;
		if (isWorking()) {
			Log.i(TAG, "initJava, return isworking");
			error = ErrorCode.Err_Already_Initialized;
		} else 
		{
			this.appcontext = context;

			long start_time = System.nanoTime();
		    // The three flags request audio, video and camera setup; audio and video are always
		    // requested here.
		    if (!nativeInitializeAndroidGlobals(context, true, true, usedCamera)) {
                Log.e(TAG, "initJava, nativeInitializeAndroidGlobals failed.");
                return -1;
            }
		    long time_span = System.nanoTime() - start_time;
            Log.d(TAG, "initJava, nativeInitializeAndroidGlobals timespan=" + time_span);
			start_time = System.nanoTime();

            // The flags are cached: getOption answers eo_video_codec_support_h264hw from the H.264
            // flag, and both feed the log line, e.g. both true gives "-h264-vp8", neither gives
            // "none".
            isH264HwSupported = MediaCodecVideoEncoder.isH264HwSupported();
            isVP8HwSupported = MediaCodecVideoEncoder.isVp8HwSupported();

            // With a null context, NetworkProber is not started and the app-info line is not
            // logged.
            if (null != this.appcontext) {
                NetworkProber.instance().init(this.appcontext);
                String appInfo = getAppInfo();
                String codecs = ((isH264HwSupported ? "-h264" : "") + (isVP8HwSupported ? "-vp8" : ""));
                String msg = appInfo + ". hw codec supported:" + (codecs.isEmpty()? "none" : codecs);
                log2SDK(LoggingSeverity.LS_INFO, msg);
            }

			// initHandler() must run before nativeCreateListener, because it creates
			// listener4native, which is the object handed to native code. listener4cb is set only
			// afterwards, and until then the handler drops any message it receives. A listener
			// left by an init that failed is freed first, as uninit does.
			this.initHandler();
			this.listener4cb = listener4cb;
			if (0 != this.nativeListener) {
				this.nativeFreeListener(this.nativeListener);
			}
			this.nativeListener = nativeCreateListener(this.listener4native);
            time_span = System.nanoTime() - start_time;
            Log.d(TAG, "initJava, NetworkProber nativeListener timespan=" + time_span);
            start_time = System.nanoTime();

			// Its int result is not checked, so initJava still returns 0 whatever it reports.
			this.nativeinitConnectionFactory();

            time_span = System.nanoTime() - start_time;
            Log.d(TAG, "initJava, nativeinitConnectionFactory timespan=" + time_span);
		}

		return error;
	}
	private static native long nativegetEngine();
	private static native boolean nativeInitializeAndroidGlobals(
			Object context, boolean initializeAudio, boolean initializeVideo, boolean usedCanmera);
    private native int nativeinitConnectionFactory();

	private native long nativeCreateListener(Listener javaListenerObj);

	private native void nativeFreeListener(long ListenerObj);

	private native int nativeinitWithToken(long listenerkey, String serverUrl, String token);
    /**************************************************************************/
	/*************************运行 ****************************************/

	private String getAppInfo() {
        String retstr;
        if (null == this.appcontext) {
            retstr = "appinfo: get failed, no appcontext.";
        } else {
            String pkgname = this.appcontext.getPackageName();
            PackageManager pm = appcontext.getPackageManager();
            PackageInfo pi = null;
            try {
                pi = pm.getPackageInfo(pkgname, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return "appinfo: getPackageInfo failed, e:" + e.getMessage();
            }
            StringBuilder sb = new StringBuilder();
            sb.append("appinfo:");
            sb.append(pkgname);
            sb.append(",vcode:");
            sb.append(pi.versionCode);
            sb.append(",vname:");
            sb.append(pi.versionName);
            sb.append(",permission:").append(getContext().getApplicationInfo().permission);
            retstr = sb.toString();
        }
        return retstr;
    }
	/**
	 * 清理房间、native监听对象和网络探测。
	 * 之后需要再次做init才可以使用。
	 */
	public int uninit()
	{
		Log.i(TAG, "uninit, listener:" + this.listener4cb);


		// Rooms are cleared before native uninit, then the native listener is freed and zeroed so
		// a later initJava does not free it twice.
		Room.clearRooms();
		int nret = nativeuninit();
		if (0 != this.nativeListener) {
			this.nativeFreeListener(this.nativeListener);
			this.nativeListener = 0;
		}
		this.nativeEngine = 0;
		// With listener4cb null the handler drops any result messages still queued;
		// listenerHandler and listener4native are kept and reused by the next init.
		this.listener4cb = null;


		VideoRenderer.nativeClearCopyPlane2Buff();
		NetworkProber.instance().unInit();
        Log.i(TAG, "uninit, end.");
		return nret;
	}

	public boolean isWorking()
	{
		// Java assertions are off unless enabled, so this check usually does not run and the call
		// goes straight to native.
		assert(0 != this.nativeEngine);
		return nativeisWorking();
	}
	private native boolean nativeisWorking();
	/**
	 * The int is the native call's status; a RoomInfo, if any, arrives through onGetRoomResult on
	 * the handler thread.
	 */
	public int getRoomByRoomId(String roomId)
	{
		Log.d(TAG, "getRoomByRoomId, roomId:" + roomId);
		assert(0 != this.nativeEngine);

		return nativegetRoomByRoomId(roomId);
	}

	public int getRoomByAppRoomId(String appRoomId)
	{
		Log.d(TAG, "getRoomByAppRoomId, appRoomId:" + appRoomId);
		assert(0 != this.nativeEngine);

		return nativegetRoomByAppRoomId(appRoomId);
	}


	public int findRooms(String filter)
	{
		Log.d(TAG, "findRooms, filter:" + filter);
		assert(0 != this.nativeEngine);

		return nativefindRooms(filter);
	}

	public int scheduleRoom(RoomInfo roominfo)
	{
		// A null roominfo throws NullPointerException here, before native code is reached.
		Log.i(TAG, "scheduleRoom, roominfo:" + roominfo.toString());
		assert(0 != this.nativeEngine);

		return nativescheduleRoom(roominfo);
	}
	public int cancelRoom(String roomId)
	{
		Log.d(TAG, "cancelRoom, roomId:" + roomId);
		assert(0 != this.nativeEngine);

		return nativecancelRoom(roomId);
	}
		
	public int setUserInfo(User ui) 
	{ 
		return nativesetUserInfo(ui); 
	}
	public User getUserInfo()
	{ 
		return nativegetUserInfo(); 
	}
	public int setLogParams(String path, String filenameprefix)
	{
		Log.d(TAG, "setLogParams, params:" + path + ",filename:" + filenameprefix);
		// The system-info line is sent after the log location is set, so it is written through the
		// newly configured log.
		int ret = nativesetLogParams(path, filenameprefix);
		StringBuilder sb = new StringBuilder();
		sb.append("systeminfo: [");
		sb.append(Build.MODEL).append(",");
		sb.append(Build.VERSION.SDK).append(",");
		sb.append(Build.VERSION.RELEASE).append(",");
		sb.append(Build.DEVICE).append(",");
		sb.append(Build.MANUFACTURER).append("]");
		sb.append(" abs:").append(Build.CPU_ABI);
		this.log2SDK(LoggingSeverity.LS_INFO, sb.toString());
		return ret;
	}
	public void log2SDK(LoggingSeverity severity, String msg)
	{
		nativelog2SDK(severity.ordinal(), msg);
	}
	private static native void nativelog2SDK(int severity, String msg);

	/**
	 * 设置进程崩溃后的dump文件地址。
	 * @param path dump文件输出的路径，
	 * 例如 /sdcard/。 /sdcard/file。 也支持只有路径的。
	 * @return nativesetDump的结果，如果目录不存在，返回“”；
	 */
	public String setDumpFile(String path)
	{
		String retstr = "";

		// A null path throws NullPointerException here. Traces: "/sdcard/" keeps that directory;
		// an existing directory "/sdcard/d" becomes "/sdcard/d/"; "/sdcard/a.dmp" splits into
		// "/sdcard" and "a.dmp"; a bare "a.dmp" has no parent, so dname falls back to "/sdcard/".
		File fpath = new File(path);
		String dname = "";
		String fname = "";
		if (path.endsWith("/")) {
			dname = path;
			fname = "";
		} else if(fpath.isDirectory()) {
			fname = "";
			dname = path + "/";
		} else {
			//与fpath.isDirectory()为true，不是同时。
			//不是以"/"结束，并且不是已知目录的，就认为fpath是告诉文件
			String parent = "";
			if (fpath.getParent() != null) {
				parent = fpath.getParent();
			}
			String filename = "";
			if (fpath.getName() != null) {
				filename = fpath.getName();
			}
			dname = parent;
			fname = filename;
		}
		if (dname.isEmpty()) {
			dname = "/sdcard/";
		}

		if (fname.isEmpty()) {
			// Generated names join a fixed prefix, the native version string and the current time,
			// which contains spaces and colons, then ".dmp".
			String timestr = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date());
			String verstr = this.getVersion();
		    fname = "3TeeOpenAVD_" + verstr + "_" + timestr + ".dmp";
		}

		File floc = new File(dname);
		boolean exist = floc.exists();
		// Only dname's existence is checked; if it is missing nothing reaches native code and ""
		// is returned.
		if (true == exist) {
			Log.d(TAG, "setDumpFile, directory:"+dname+", name:"+fname);
			retstr = nativesetDump(dname, fname);
		} else {
			Log.e(TAG, "setDumpFile, directory is not exist.");
			retstr = "";
		}

		return retstr;
	}

	public String getVersion()
    {
        Log.d(TAG, "getVersion,");
        return nativegetVersion();
    }

    public static String getErrorMessage(int code)
	{
		return nativegetErrorMessage(code);
	}
	public int setOption(Option otype, String svalue) {
		Log.d(TAG, "setOption, type:" + otype + ",svalue:" + svalue);
		// The option travels as its ordinal with the string value; the result is native's status
		// code.
		return nativesetOption(otype.ordinal(), svalue);
	}

	public String getOption(Option otype) {
		// This option is answered from the encoder probe cached by initJava, so it reads "false"
		// before any init has run.
		if (Option.eo_video_codec_support_h264hw == otype) {
			return isH264HwSupported ? "true" : "false";
		}
		return nativegetOption(otype.ordinal());
	}
	/**************************************************************************/
	/**************************native method *************************************/
	private native int nativeinit(long listenerkey, String serverUrl, String appId, String secretKey);
	private native int nativeuninit();
	private native int nativegetRoomByRoomId(String roomId);
	private native int nativegetRoomByAppRoomId(String appRoomId);
	private native int nativefindRooms(String filter);
	private native int nativescheduleRoom(RoomInfo roominfo);
	private native int nativecancelRoom(String roomId);
	private  native String nativegetVersion();
	private static native int nativesetUserInfo(User ui);
	private static native User nativegetUserInfo();
	private native int nativesetLogParams(String path, String filenameprefix);
	private static native String nativegetErrorMessage(int code);
	private native String nativesetDump(String fpath, String fname);
	private native int nativesetOption(int otype, String svalue);
	private native String nativegetOption(int otype);
	private native int nativeinitWithOEM(long listenerkey, String config_base64, String config_md5_hex);
	/**************************************************************************/
	/**************************callback *************************************/

	private boolean initHandler()
	{
		if (null == this.listener4native) {
			this.listener4native = new SDKListener();
		}
		if (null == this.listenerHandler) {
			AVDEngine.runOnLoopThreadSync(new Runnable() {
				public void run() {
					AVDEngine.this.initHandler_main();
				}
			});
		}
		return true;
	}

	private boolean initHandler_main() {
		// The no-argument Handler constructor binds to the calling thread's Looper, which is why
		// this runs inside runOnLoopThreadSync.
		listenerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.v(TAG, "handleMessage, msg:"+msg.toString());
				if (null == listener4cb) {
					super.handleMessage(msg);
				} else {
					// A code not in the switch falls through to the base handleMessage, which does
					// nothing.
					switch (msg.what) {
						case msg_onInitResult: {
							listener4cb.onInitResult(msg.arg1);
							break;
						}
						case msg_onUninitResult: {
							listener4cb.onUninitResult(msg.arg1);
							break;
						}
						case msg_onGetRoomResult: {
		                    listener4cb.onGetRoomResult(msg.arg1, (RoomInfo)(msg.obj));
		                    break;
				        }
						case msg_onFindRoomsResult: {
		                    // Unchecked cast; msg.obj was set from the List given to
		                    // SDKListener.onFindRoomsResult.
		                    listener4cb.onFindRoomsResult(msg.arg1, (List<RoomInfo>)(msg.obj));
		                    break;
				        }
						case msg_onScheduleRoomResult: {
		                    listener4cb.onScheduleRoomResult(msg.arg1, (String)(msg.obj));
		                    break;
				        }
						case msg_onCancelRoomResult: {
		                    listener4cb.onCancelRoomResult(msg.arg1, (String)(msg.obj));
		                    break;
		                }
					}
					super.handleMessage(msg);
				}
			}
		};
		return true;
	}
	private Listener listener4cb = null;
    private Handler listenerHandler = null;

	private SDKListener listener4native = null;
	/**
	 * Native-facing listener: each callback packs error into arg1 and any payload into obj under
	 * its msg_ code, then posts it, so app callbacks run on the handler's thread rather than the
	 * caller's; with no handler the result is dropped.
	 */
	private class SDKListener
    implements Listener {
		public SDKListener() {
		}
		@Override
		public void onInitResult(int error) {
		    // Sets the front/back camera option to "true" through the singleton on the calling
		    // thread, before the result is posted.
		    AVDEngine.instance().setOption(Option.eo_camera_mode_frontback, "true");

			if (null != listenerHandler) {
                android.os.Message msg = android.os.Message.obtain(listenerHandler,
                        AVDEngine.this.msg_onInitResult, error, 0);
                AVDEngine.this.listenerHandler.sendMessage(msg);
            }
		}
		@Override
		public void onUninitResult(int error) {
			if (null != listenerHandler) {
				android.os.Message msg = android.os.Message.obtain(listenerHandler,
						AVDEngine.this.msg_onUninitResult, error, 0);
				AVDEngine.this.listenerHandler.sendMessage(msg);
			}
		}
		@Override
	    public void onGetRoomResult(int error, RoomInfo roomInfo) {
			if(null != AVDEngine.this.listenerHandler){    
				android.os.Message msg = android.os.Message.obtain(AVDEngine.this.listenerHandler, AVDEngine.this.msg_onGetRoomResult, error, 0 , roomInfo);  
				AVDEngine.this.listenerHandler.sendMessage(msg); 
			}
		}
		@Override
		public void onFindRoomsResult(int error, List<RoomInfo> rooms) {
			if(null != AVDEngine.this.listenerHandler){    
				android.os.Message msg = android.os.Message.obtain(AVDEngine.this.listenerHandler, AVDEngine.this.msg_onFindRoomsResult, error, 0 , rooms);  
				AVDEngine.this.listenerHandler.sendMessage(msg); 
			}
		}
		@Override
		public void onScheduleRoomResult(int error, String roomId){
			if(null != AVDEngine.this.listenerHandler){    
				android.os.Message msg = android.os.Message.obtain(AVDEngine.this.listenerHandler, AVDEngine.this.msg_onScheduleRoomResult, error, 0 , roomId);  
				AVDEngine.this.listenerHandler.sendMessage(msg); 
			}
		};

		@Override
		public void onCancelRoomResult(int error, String roomId){
			if(null != AVDEngine.this.listenerHandler){    
				android.os.Message msg = android.os.Message.obtain(AVDEngine.this.listenerHandler, AVDEngine.this.msg_onCancelRoomResult, error, 0 , roomId);  
				AVDEngine.this.listenerHandler.sendMessage(msg); 
			}
		};
	}

	/**
	 * Codes pair each SDKListener callback with one switch case in the handler; they must stay
	 * distinct.
	 */
	final private int msg_onInitResult = 1;
	final private int msg_onUninitResult = 2;
	final private int msg_onGetRoomResult = 3;
	final private int msg_onFindRoomsResult = 4;
	final private int msg_onScheduleRoomResult = 5;
	final private int msg_onCancelRoomResult = 6;
    /**************************************************************************/
    /************************************var**********************************/
	private long nativeEngine = 0;
	/**
	 * Handle from nativeCreateListener, passed as listenerkey to each native init; 0 means none is
	 * held.
	 */
	private long nativeListener = 0;
    private boolean isH264HwSupported = false;
    private boolean isVP8HwSupported = false;
}
