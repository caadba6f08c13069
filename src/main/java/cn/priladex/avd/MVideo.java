/*
 * Wraps the room's native video module: local camera preview, publishing and switching,
 * subscription to remote cameras, binding renderers to video IDs, and mixer output. Most public
 * methods log, forward to a native method and, when the result is 0, update Java-side state such
 * as a renderer's video ID or the room's LocalCameraSwitch. That LocalCameraSwitch records the
 * current local video ID, the front camera ID and the attached renderers. Native events arrive at
 * an SDKListener registered once by setListener, which posts each event as a Message to a Handler
 * built on the engine loop thread, and that Handler calls the user's Listener. Mixer frames reach
 * a MixerDataListener through Cb2Listener, which copies each frame into a reused byte array.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.webrtc.videoengine.VideoCaptureAndroid;

/**
 *Video 管理类<br>
 *负责管理Camera相关的操作,获取Camera相关的信息,以及绑定Render到Camera实现Sub数据流
 */
public class MVideo extends Module {
	private static final String TAG = "MVideo";
	
	/**
	 * Per-room bookkeeping for the local camera: which video ID is current, which ID is the front
	 * camera's, and which renderers are attached. MVideo reaches it through
	 * getRoom().getLocalCameraSwith() and reads or writes it around native calls.
	 */
	protected static class LocalCameraSwitch
	{
		private MUserManager usermgt;
		
		public LocalCameraSwitch(Room room)
		{
			super();
			usermgt = MUserManager.getUserManager(room);
			// Field initializers run before this body, so this assignment replaces the default
			// true. Single-camera mode is on only when the engine option eo_camera_mode_frontback
			// equals "true", ignoring case; any other value turns it off.
			issingleCamera = AVDEngine.instance().getOption(AVDEngine.Option.eo_camera_mode_frontback).equalsIgnoreCase("true");
		}
		
		/**
		 * Filled lazily by attachRender from the front camera's ID the first time a render is
		 * attached to the local device; null until then.
		 */
		private String frontLocalVideoId = null;						//前置摄像头ID
		/**
		 * In the shown code it is set after a successful publish in single-camera mode and cleared
		 * on unpublish or on an unpublish notice for the local device; removeRender uses it to
		 * redirect lookups for the local device.
		 */
		private String currpLocalVideoId = null;						//当前摄像头ID
		private boolean issingleCamera = true;
		/**
		 * Kept in attach order, and lookups return the first render with a matching video ID, so a
		 * second render under the same ID is shadowed by the first.
		 */
		private List<VideoRenderer> renders = new LinkedList<VideoRenderer>();
		
		public void setFrontVideoId(String videoId)
		{
			frontLocalVideoId = videoId;
		}
		
		public void setCurrentVideoId(String videoId)
		{
			currpLocalVideoId = videoId;
		}
		
		public String getCurrentVideoId()
		{
			return currpLocalVideoId;
		}
		
		public boolean isSingleCameraMode()
		{
			return issingleCamera;
		}

		public boolean hasFrontId() {
			return (null != frontLocalVideoId);
		}

		/**
		 * Returns false while the front ID is unknown, even when videoId is also null.
		 */
		public boolean isFrontCamera(String videoId) {
			return (null != frontLocalVideoId) && (frontLocalVideoId.equals(videoId));
		}

		public boolean isSelfDevice(String deviceId) {
			return usermgt.isSelfDevice(deviceId);
		}
		
		public void addRender(VideoRenderer render)
		{
			renders.add(render);
		}
		
		public void removeRender(VideoRenderer render)
		{
			renders.remove(render);
		}
		
		/**
		 * When videoId belongs to this device and a current ID is recorded, the search uses the
		 * current ID instead of videoId. Example: with current ID B, removeRender(selfId) removes
		 * the render tagged B. Returns null and removes nothing when no render matches.
		 */
		public VideoRenderer removeRender(String videoId)
		{
			VideoRenderer result = null;
			if (isSelfDevice(videoId) && null != currpLocalVideoId) {
				result = getRender(currpLocalVideoId);
			}
			else {
				result = getRender(videoId);
			}
			
			if (null != result) {
				renders.remove(result);
			}
			
			return result;
		}

		/**
		 * A null ID returns null without scanning; otherwise a linear search compares each
		 * render's video ID with equals.
		 */
		public VideoRenderer getRender(String videoId)
		{
			if (null != videoId) {
				for (VideoRenderer videoRenderer : renders) {
					if (videoId.equals(videoRenderer.getVideoId())) {
						return videoRenderer;
					}
				}
			}
			return null;
		}
		
		/**
		 * Returns null while no current ID has been set, because getRender returns null for a null
		 * ID.
		 */
		public VideoRenderer getLocalVideoRender()
		{
			return getRender(currpLocalVideoId);
		}
	}

    /**
     * Resolution and frame-rate triple exchanged with native code by the capability list and set
     * calls. The field defaults of 320x240 at 10 fps are always replaced by the constructor's
     * arguments.
     */
    public static class  CameraCapability
    {
        private int width = 320;          
        private int height = 240;         
        private int maxFPS = 10;          
        
        public CameraCapability(int w, int h, int fps) {
			super();
			width = w;
			height = h;
			maxFPS = fps;
		}
        
        public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getMaxFPS() {
			return maxFPS;
		}

		public void setMaxFPS(int maxFPS) {
			this.maxFPS = maxFPS;
		}

		/**
		 * Two capabilities match only when width, height and max FPS are all equal; for example
		 * 640x480@15 and 640x480@30 differ.
		 */
		@Override
		public boolean equals(Object o) {
			CameraCapability cap = (CameraCapability)o;
			return (cap != null && 
					cap.getWidth()==getWidth() && cap.getHeight()==getHeight() && cap.getMaxFPS()==getMaxFPS());
		}

		@Override
		public String toString() {
			return "Capability:" + "w=" + width + ",h=" + height + ",fps=" + maxFPS;
		}
    };
	
	/** Video 类型*/
    public enum CameraType
    {
    	/**
    	 * The ordinals 0, 1 and 2 are sent to native methods as the camera type, and native
    	 * returns a CameraType to getCurrentCameraType, so reordering these constants changes what
    	 * both sides mean.
    	 */
    	unknow, 	/*! 未知 */
        front,		/*! 前置 */
        back		/*! 后置 */
    }
    
    /**
     * Values for Message.what: SDKListener posts them and the handler built in initHandler_main
     * switches on them, so each must stay distinct.
     */
    final static private int msg_onCameraStatusNotify = 1;
    final static private int msg_onCameraDataNotify = 2;
    final static private int msg_onPublishCameraNotify = 3;
    final static private int msg_onUnpublishCameraNotify = 4;
    final static private int msg_onSubscribeResult = 5;
    final static private int msg_onUnsubscribeResult = 6;
    final static private int msg_onPublishLocalResult = 7;
    final static private int msg_onUnpublishLocalResult = 8;

    /**
     * Video 摄像头信息.
     */
    public static class Camera extends VideoDevice
    {
        /**
         * Full-field constructor that starts the camera with type unknow.
         */
        protected Camera(String id, String name, int rotate, String mods, Device.DeviceStatus status, int format, int caps) {
			super(id, name, rotate, mods, status, format, caps);
			type = CameraType.unknow;
		}
        
        /**
         * Builds a ready device with rotation 0, empty mods and zero format and caps. Unlike the
         * other constructor it leaves type at its default of null rather than unknow.
         */
        public Camera(String id, String name) {
			super(id, name, 0, "", Device.DeviceStatus.ready, 0, 0);
		}
        
        /**
         * 获取摄像头类型
         * @return 类型
         */
        public CameraType getCameraType() {
			return type;
		}
        
        @Override
        public String toString()
        {
            return "Camera:" + super.toString() + ",type=" + type;
        }

        private CameraType type;
    };
    
    /**
     * Casts the module the room holds for Type.video; the cast throws if that module is not an
     * MVideo.
     */
    public static MVideo getVideo(Room room) {
		return ((MVideo)(room.getModule(Type.video)));
	}
    
	/**
	 * Binds to the room's native video object, then calls setListener(null) so the native listener
	 * and its handler exist before any user listener is set. Events that arrive before a user
	 * listener is set reach the handler and are dropped there.
	 */
	protected MVideo(Room room) {
		super(room, Type.video, room.nativegetMVideo());
		
		Log.d(TAG, "MVideo, nativeVideo:" + nativeobj);
		this.setListener(null);
	}
	
    /**
     * Frees the native listener only if one was created, then zeroes both handles. The Java
     * handler and listener fields keep their values.
     */
    @Override
	protected void dispose() {
    	if (0 != nativeListener) {
			nativeFreeListener(nativeListener);
		}
		nativeListener = 0;
		nativeobj = 0;
	}
    
    /**
     * 观察Video触发的相关事件.
     */
    public interface Listener
    {
        void onCameraStatusNotify(Device.DeviceStatus status, String cameraId);

        void onCameraDataNotify(int level, String description, String entityId);

        void onPublishCameraNotify(Camera camera);

        void onUnpublishCameraNotify(Camera camera);

        void onSubscribeResult(int result, String videoID);

        void onUnsubscribeResult(int result, String videoID);

        void onPublishLocalResult(int result, String description);

        void onUnpublishLocalResult(int result, String cameraId);
    };
    
    /**
     * Handle returned by nativeCreateListener; 0 means not created yet, and setListener creates it
     * at most once while it stays non-zero.
     */
    private long nativeListener = 0;
    /**
     * The user listener the handler dispatches to; setListener can replace it or set it to null at
     * any time, and a null value makes the handler drop events.
     */
    private Listener listener4cb = null;
    /**
     * Built on the engine loop thread; while it is null, SDKListener posts nothing and events are
     * lost.
     */
    private Handler listenerHandler = null;
    /**
     * The object native code receives as its event sink; it is created once by initHandler and
     * then reused.
     */
    private SDKListener listener4native = null;
    
    /**
     * 设置观察回调
     * @param listener -- 回调对象
     * @return 成功与否
     * @remark 同步
     */
    public boolean setListener(Listener listener)
    {
        // Setting a new listener only swaps listener4cb. The native listener is created on the
        // first call, after initHandler, so the handler already exists when native code can start
        // raising events. The method always returns true.
        Log.d(TAG, "setListener, listener:" + listener + ",listener4native=" + listener4native + ",listenerHandler=" + listenerHandler);

        listener4cb = listener;
        
        if (0 == nativeListener) {
        	this.initHandler();
            nativeListener = nativeCreateListener(listener4native);
            Log.d(TAG, "setListener, Create nativelistener:" + nativeListener);
        }
        
        Log.v(TAG, "setListener, out:");
        
        return true;
    }
    
    /**
     * 打开本地摄像头预览
     * @param type -- 摄像头类型
     * @param render -- 绘图对象
     * @return 错误码
     */
    public int previewLocalCamera(CameraType type, VideoRenderer render)
    {
    	Log.d(TAG, "previewLocalCamera,type:" + type);
        
        // A null render is sent to native as handle 0.
        int result = nativepreviewLocalCamera1(type.ordinal(), render==null ? 0 : render.nativeRender());
    	
    	// On success the render is tagged with the ID native reports for the current camera type,
    	// which is looked up after the call rather than derived from the type argument.
    	if ((0==result) && (null!=render)) {
    		render.setVideoId(getRealLocalVideoId());
		}
        
        return result;
    }
    
	public int previewLocalCamera(Camera device,FakeVideoCapturer capturer, VideoRenderer render) {
        
        Log.d(TAG, "previewLocalCamera,fakeDevice:" + device + ",capturer=" + capturer + ",render=" + render);
        
        // capturer must be non-null, because its native handle is read before the call; a null
        // render is sent as 0.
        int result = nativepreviewLocalCamera3(device, capturer.getNativeobj(), (render==null ? 0 : render.nativeRender()));
    	if (0==result) {
        	// On success the device's ID is rewritten to the room's fake-device ID built from it,
        	// and the render is tagged with that new ID. Callers must use device.getId()
        	// afterwards instead of the ID they passed in.
        	String deviceId = getRoom().createFakeDeviceID(device.getId());
        	device.setId(deviceId);
        	if (render != null) {
				render.setVideoId(deviceId);
			}
    	}
    	
        Log.v(TAG, "previewLocalCamera, out:");
        
        return result;
	}
	
	/**
     * 停止本地摄像头预览
     * @return 错误码
     */
    public int unpreviewLocalCamera()
    {
    	Log.d(TAG, "unpreviewLocalCamera,");		 
    	
        return nativeunpreviewLocalCamera1();
    }
    
    /**
     * 打开本地摄像头并发布到远端
     * @param type -- 摄像头类型
     * @return 错误码
     */
    public int publishLocalCamera(CameraType type)
    {
    	Log.d(TAG, "publishLocalCamera,type:" + type);
        
        // The type goes to native as its ordinal.
        int result = nativepublishLocalCamera1(type.ordinal());
    	
		// The current video ID is recorded only in single-camera mode and only on success, using
		// the ID native reports for the current type after publishing.
		if (0==result  
				&& getRoom().getLocalCameraSwith().isSingleCameraMode()) {
			getRoom().getLocalCameraSwith().setCurrentVideoId(getRealLocalVideoId());
		}
    	
        Log.v(TAG, "publishLocalCamera, out:");
        
        return result;
    }
    
	public int publishLocalCamera(Camera device, FakeVideoCapturer capturer) {
        
        Log.d(TAG, "publishLocalCamera,fakeDevice:" + device + ",capturer=" + capturer);
        
        // capturer must be non-null, because its native handle is read before the call.
        int result = nativepublishLocalCamera3(device, capturer.getNativeobj());
    	if (0==result) {
        	// On success the device ID is rewritten to the room's fake-device form, as in the fake
        	// preview overload; no render is tagged here.
        	String deviceId = getRoom().createFakeDeviceID(device.getId());
        	device.setId(deviceId);
    	}
    	
        Log.v(TAG, "publishLocalCamera, out:");
        
        return result;
	}
	
    /**
     * 判断本地摄像头是否已经发布
     * @return 是否发布
     */
    public boolean ispublishedLocalCamera()
    {
    	boolean result = false;
    	
    	// Returns true as soon as one published camera passes isSelfDevice, and false for an empty
    	// list.
    	List<Camera> cameras = getPublishedCameras();
    	for (Camera camera : cameras) {
			if (isSelfDevice(camera.getId())) {
				result = true;
				break;
			}
		}
    	
    	return result;
    }
    
    /**
     * 切换前后摄像头
     * @return 错误码
     */
    public int switchToLocalCamera()
    {
        // Toggles the camera: front goes to back, and back or unknow both go to front.
        CameraType currp = getCurrentCameraType();
        
        return switchToLocalCamera((CameraType.front==currp) ? 
        		CameraType.back : CameraType.front);
    }
    
    private String getRealLocalVideoId()
    {
        // Two native calls: the current camera type is read first, then its ordinal is mapped back
        // to a local camera ID.
        return nativegetLocalCameraIdByType(nativegetCurrentCameraType().ordinal());
    }
    
	/**
     * 切换前后摄像头
     * @param camType -- 摄像头类型
     * @return 错误码
     */
    public int switchToLocalCamera(CameraType camType)
    {
        Log.d(TAG, "switchLocalCamera, toType:" + camType);
        
        boolean isFront = (camType==CameraType.front);
        // The local render is looked up through the current video ID before switching. After a
        // successful switch it is mirrored for the front camera and unmirrored otherwise; with no
        // render, only the native switch happens.
        VideoRenderer render = getRoom().getLocalCameraSwith().getLocalVideoRender();
    
        int result = nativeswitchToLocalCamera1(camType.ordinal());
    	if (0==result && null != render) {
    		render.setMirror(isFront);
    	}
    	
        Log.v(TAG, "switchToLocalCamera, out");
        
        return result;
    }

    /**
     * 获取当前摄像头类型
     * @return 摄像头类型
     */
    public CameraType getCurrentCameraType()
    {
    	return nativegetCurrentCameraType();
    }
    
    /**
     * 关闭本地摄像头发布
     * @return
     */
    public int unpublishLocalCamera()
    {
        Log.d(TAG, " unpublishLocalCamera");
        
        // Unlike unpublishLocalCamera(String), this does not clear the recorded current video ID;
        // the unpublish notice handler clears it for the local device in single-camera mode.
        int result = nativeunpublishLocalCamera1();
    	
    	Log.v(TAG, "unpublishLocalCamera, out");
        
        return result;
    }
    
	/**
     * 打开本地摄像头预览
     * @param cameraId -- 摄像头ID
     * @param render -- 绘图对象
     * @return 错误码
     */
    public int previewLocalCamera(String cameraId, VideoRenderer render)
    {
        // On success the render is tagged with cameraId exactly as passed, with no fake-ID
        // rewriting.
        int result = nativepreviewLocalCamera2(cameraId, render==null ? 0 : render.nativeRender());
    	if (0==result && render != null) {
			render.setVideoId(cameraId);
		}
        return result;
    }
    
    /**
     * 停止本地摄像头预览
     * @param cameraId -- 摄像头ID
     * @return 错误码
     */
    public int unpreviewLocalCamera(String cameraId)
    {
        return nativeunpreviewLocalCamera2(cameraId);
    }

    /**
     * 打开本地摄像头并发布到远端
     * @param device -- 摄像头设备

     * @return 错误码
     */
    public int publishLocalCamera(Camera device)
    {
    	Log.v(TAG, "publishLocalCamera, device=" + device.toString());
        
        // device must be non-null, since toString is called on it for the log line before the
        // native call.
        int result = nativepublishLocalCamera2(device);
        
		// Same bookkeeping as the type-based overload: in single-camera mode a successful publish
		// records the ID native reports for the current type.
		if (0==result && 
				getRoom().getLocalCameraSwith().isSingleCameraMode()) {
			getRoom().getLocalCameraSwith().setCurrentVideoId(getRealLocalVideoId());
		}
		
        Log.v(TAG, "publishLocalCamera, out");
        
        return result;
    }

	/**
     * 关闭本地摄像头发布
     * @param deviceId -- 摄像头ID
     * @return
     */
    public int unpublishLocalCamera(String deviceId)
    {
    	Log.v(TAG, "unpublishLocalCamera, deviceId=" + deviceId);
    	
		// In single-camera mode the current ID is cleared before the native call, so it stays
		// cleared even if the call fails.
		if (getRoom().getLocalCameraSwith().isSingleCameraMode()) {
			getRoom().getLocalCameraSwith().setCurrentVideoId(null);
		}
        
        int result = nativeunpublishLocalCamera2(deviceId);
        
        Log.v(TAG, "unpublishLocalCamera, out");
        
        return result;
    }

    /**
     * 切换前后摄像头
     * @param previousDevId -- 当前摄像头ID
     * @param nextDevId -- 要切换到的摄像头ID
     * @return 错误码
     */
    public int switchLocalCamera(String previousDevId, String nextDevId)
    {
        // Passes both IDs straight to native; unlike switchToLocalCamera, it does not update the
        // local render's mirroring.
        return nativeswitchLocalCamera2(previousDevId, nextDevId);
    }

	/**
	 * 发送Camera状态信息
	 * @param entityId -- 实体ID
	 * @param level -- 级别
	 * @param description -- 描述
	 * @return 错误码
	 */
    public int updateCameraData(String entityId, int level, String description)
    {
    	return nativeupdateCameraData(entityId, level, description);
    }
    
    /**
     * 订阅摄像头
     * @param videoId -- 摄像头ID
     * @return 错误码
     */
    public int subscribe(String videoId)
    {
    	Log.d(TAG, "subscribe, deviceId:" + videoId);
        
        int result = nativesubscribe(videoId);
    	
    	Log.v(TAG, "subscribe, out");
    	
        return result;
    }
    
    /**
     * 取消订阅摄像头
     * @param videoID -- 摄像头ID
     * @return 错误码
     */
    public int unsubscribe(String videoID)
    {
    	Log.d(TAG, "unsubscribe, deviceId:" + videoID);
        
        int result = nativeunsubscribe(videoID);
    	
    	Log.v(TAG, "unsubscribe, out");
    	
        return result;
    }

    /**
     * 获取已发布的摄像头
     * @return 摄像头列表
     */
    public List<Camera> getPublishedCameras()
    {
    	Log.d(TAG, "getPublishedCameras");
        
    	// The list comes straight from native, and ispublishedLocalCamera iterates it without a
    	// null check.
    	List<Camera> list = nativegetPublishedCameras();
        
    	Log.v(TAG, "getPublishedCameras, out");
        
        return list;
    }

    /**
     * 判断摄像头是否已发布
     * @param deviceId -- 摄像头ID
     * @return 是否发布
     */
    public boolean isCameraPublished(String deviceId)
    {
    	return nativeisCameraPublished(deviceId);
    }
    
    /**
     * 判断摄像头是否已发布
     * @param deviceType -- 摄像头类型
     * @return 是否发布
     */
    public boolean isCameraPublished(CameraType deviceType)
    {
    	// The type is first turned into a local camera ID, so this form only asks about local
    	// cameras; isCameraSubscribed, getCamera, getCameraCapabilities and setCaptureCapability
    	// use the same type-to-ID mapping.
    	return nativeisCameraPublished(nativegetLocalCameraIdByType(deviceType.ordinal()));
    }
    
    /**
     * 获取已订阅的摄像头
     * @return 摄像头列表
     */
    public List<Camera> getSubscribedCameras()
    {
    	Log.d(TAG, "getSubscribedCameras");
    	
        return nativegetSubscribedCameras();
    }

    /**
     * 判断摄像头是否已订阅
     * @param deviceId -- 摄像头ID
     * @return 是否订阅
     */
    public boolean isCameraSubscribed(String deviceId)
    {
    	return nativeisCameraSubscribed(deviceId);
    }
    
    /**
     * 判断摄像头是否已订阅
     * @param deviceType -- 摄像头类型
     * @return 是否订阅
     */
    public boolean isCameraSubscribed(CameraType deviceType)
    {
    	return nativeisCameraSubscribed(nativegetLocalCameraIdByType(deviceType.ordinal()));
    }
    
    /**
     * 获取本地摄像头
     * @return 摄像头列表
     */
    public List<Camera> getLocalCameras()
    {
        return nativegetLocalCameras();
    }
    
    public Camera getCamera(CameraType cameraType)
    {
    	return nativegetCamera(nativegetLocalCameraIdByType(cameraType.ordinal()));
    }
    
    public Camera getCamera(String deviceId)
    {
    	return nativegetCamera(deviceId);
    }

    /**
     * 获取摄像头属性
     * @param deviceId -- 摄像头ID
     * @return 摄像头属性列表
     */
    public List<CameraCapability> getCameraCapability(String deviceId)
    {
    	return nativegetCameraCapability(deviceId);
    }
    
    /**
     * 获取摄像头属性
     * @param type -- 摄像头类型
     * @return 摄像头属性列表
     */
    public List<CameraCapability> getCameraCapabilities(CameraType type)
    {
        Log.d(TAG, "getCameraCapabilities, type:" + type);
        
    	return nativegetCameraCapability(nativegetLocalCameraIdByType(type.ordinal()));
    }

    /**
     * 设置摄像头属性
     * @param deviceId -- 摄像头ID
     * @param cap -- 摄像头属性
     * @return 错误码
     */
    public int setCaptureCapability(String deviceId, CameraCapability cap)
    {
    	return nativesetCaptureCapability(deviceId, cap);
    }
    
    /**
     * 设置摄像头属性
     * @param type -- 摄像头类型
     * @param cap -- 摄像头属性
     * @return 错误码
     */
    public int setCaptureCapability(CameraType type, CameraCapability cap)
    {
        Log.d(TAG, "setCaptureCapability, type:" + type + ",cap:" + cap);
        
    	return nativesetCaptureCapability(nativegetLocalCameraIdByType(type.ordinal()), cap);
    }

    /**********************remote command**************************************/
    /**
     * 发送命令.
     * 
     * 发送命令发布本地摄像头
     * @param camera -- 摄像头
     * @return 错误码
     */
    public int remotecmdPublishCamera(Camera camera)
    {
    	// camera must be non-null, because its ID is read for the log line before the native call.
    	Log.d(TAG, "publishRemoteCamera, deviceId:" + camera.getId());
        
        return nativeremotecmdPublishCamera(camera);
    }
    
    /**
     * 发送命令.
     * 
     * 发送命令取消发布本地摄像头
     * @param deviceId -- 摄像头ID
     * @return 错误码
     */
    public int remotecmdUnpublishCamera(String deviceId)
    {
    	Log.d(TAG, "unpublishRemoteCamera, deviceId:" + deviceId);
    	
    	return nativeremotecmdUnpublishCamera(deviceId);
    }
    
    /**
     * 绑定render到视讯ID
     * @param deviceID -- 摄像头
     * @param render -- 绘图对象
     * @return 错误码
     */
    public int attachRender(String deviceID, VideoRenderer render)
    {
		Log.d(TAG, "attachRender, deviceId:" + deviceID + ",render:" + render);
		
    	// A null render is rejected before any bookkeeping or native call.
    	if (render == null) {
    		Log.e(TAG, "attachRender, invalid render");
    		return ErrorCode.Err_Invalid_Arg;
    	}
    	
    	LocalCameraSwitch localCameraSwith = getRoom().getLocalCameraSwith();
    	
		// For the local device, the front camera ID is resolved once and cached, and the render is
		// mirrored only when deviceID equals that front ID. Example: with front ID F, attaching to
		// F mirrors, and attaching to any other local ID does not.
		if (isSelfDevice(deviceID)) {
			if (!localCameraSwith.hasFrontId()) {
				Camera frontCam = getCamera(CameraType.front);
				if (null != frontCam) {
					localCameraSwith.setFrontVideoId(frontCam.getId());
				}
			}
			render.setMirror(localCameraSwith.isFrontCamera(deviceID));
		}
		
		// The render is tagged and recorded before the native attach, and it stays recorded even
		// when the native call fails.
		render.setVideoId(deviceID);
    	localCameraSwith.addRender(render);
		
    	int result = nativeattachRender(deviceID, render.nativeRender());
    	
    	Log.v(TAG, "attachRender, out");
    	
        return result;
    }

    /**
     * 取消render绑定
     * @param deviceID -- 摄像头ID
     * @return 错误码
     */
    public int detachRender(String deviceID)
    {
    	Log.d(TAG, "detachRender, deviceId:" + deviceID);
    	
    	int result;
    	
    	// The lookup goes through LocalCameraSwitch, so for the local device the render under the
    	// current video ID is the one detached. A render that was never recorded gives
    	// Err_Not_Found with no native call.
    	VideoRenderer render = getRoom().getLocalCameraSwith().removeRender(deviceID);
		if (null == render) {
			result = ErrorCode.Err_Not_Found;
		}
		else {
			// The tag is cleared before the native detach, which works by render handle rather
			// than by ID.
			render.setVideoId(null);
			result = nativedetachRender2(render.nativeRender());
			Log.v(TAG, "detachRender, out");
		}
		
		return result;
    }

    /**
     * 取消render绑定
     * @param render -- 绘图对象
     * @return 错误码
     */
    public int detachRender(VideoRenderer render)
    {
    	Log.d(TAG, "detachRender, render:" + render);
    	
    	int result;
    	
		if (render == null) {
			result = ErrorCode.Err_Invalid_Arg;
		}
		else {
			// The render is removed from the recorded list even if it was never in it, and native
			// is always asked to detach it by handle.
			getRoom().getLocalCameraSwith().removeRender(render);
			render.setVideoId(null);
			result = nativedetachRender2(render.nativeRender());
			Log.v(TAG, "detachRender, out");
		}
		
		return result;
    }
    
    /**
     * 根据用户ID获取用户摄像头信息
     * @param userId -- 用户ID
     * @return 摄像头信息
     */
	public List<Camera> getRemoteCameras(String userId)
    {
    	Log.d(TAG, "getCameraIdByUserId, userId:" + userId);
    	
    	return nativegetRemoteCameras(userId);
    }
	
	/**
	 * The renderer in the single mixer slot, either passed to setMixerDataRender or created by
	 * setMixerDataListener; only one can hold the slot at a time.
	 */
	private VideoRenderer mixListener;
    
	public int setMixerDataRender(VideoRenderer render)
	{
		Log.i(TAG, "setMixerDataRender, mixRenderer:" + mixListener + ",render:" + render);
		
		int result = 0;
		
		// Null clears the slot, disposing the wrapper a mixer data listener installed. The first
		// non-null render installs it. Passing the installed render again returns 0 without a
		// native call. Any other render returns 1015 and leaves the slot unchanged.
		if (null == render) {
			result = nativesetVideoMixerListener(0);
			if (null != cb2listener) {
				mixListener.dispose();
			}
			mixListener = null;
			cb2listener = null;
		}
		else if (null == mixListener) {
			// The render is stored before the native call, so the slot counts as taken even if
			// native setup fails.
			mixListener = render;
			result = nativesetVideoMixerListener(render.nativeRender());
		}
		else if (render != mixListener) {
			Log.e(TAG, "setMixerDataRender, has mixListener, cann't set new Listener.");
			result = ErrorCode.Err_Wrong_Status;
		}
		
		return result;
	}
	
	/**
	 * Set only when setMixerDataListener creates the mixer renderer, and then it is that
	 * renderer's callbacks object; both clearing paths reset it to null.
	 */
	private Cb2Listener cb2listener;

	/**
	 * set color format
	 * @param color -- color format of the mixer data callback
	 * @see Room.Option#ro_video_mixerdata_callback_format
	 */
	protected void updateMixerDataColorFormat(int color)
	{
		Log.i(TAG, "updateMixerDataColorFormat, format:" + color);
		
		// Cb2Listener reads this on every frame; setMixerDataListener also overwrites it from the
		// room option whenever it gets a non-null listener.
		mVideoColorFormat = color;
	}
	
	/**
	 * Starts as the ordinal of ft_I420 and keeps that value until it is updated.
	 */
	private int mVideoColorFormat = FakeVideoCapturer.FourccType.ft_I420.ordinal();
	public int setMixerDataListener(MixerDataListener cb)
	{
		Log.i(TAG, "setMixerDataListener, mixRenderer:" + mixListener + ",cb:" + cb);
		
		int result = 0;
		
		if (null == cb) {
			// Whatever renderer holds the mixer slot is disposed here, including one passed in
			// through setMixerDataRender. Native stops delivering to it before it is disposed.
			result = nativesetVideoMixerListener(0);
			if (null != mixListener) {
				mixListener.dispose();
			}
			mixListener = null;
			cb2listener = null;
		}
		else {
			// The color format is refreshed from the room option on every non-null call, even one
			// that then returns Err_Wrong_Status.
			mVideoColorFormat = getRoom().getIntOption(Room.Option.ro_video_mixerdata_callback_format);
			Log.i(TAG, "setMixerDataListener, mVideoColorFormat:" + mVideoColorFormat);
			
			// An empty slot gets a new renderer wrapping Cb2Listener, stored before the native
			// call. If the slot holds the renderer made here earlier, its callbacks equal
			// cb2listener, so a later call returns 0 and the first cb keeps receiving frames.
			if (null == mixListener) {				
				cb2listener = new Cb2Listener(cb);
				mixListener = new VideoRenderer(cb2listener);
				result = nativesetVideoMixerListener(mixListener.nativeRender());
			}
			else if (cb2listener != mixListener.getCallbacks()) {
				Log.e(TAG, "setMixerDataListener, has mixListener and not same as cb, cann't set new Listener.");
				result = ErrorCode.Err_Wrong_Status;
			}
		}
		
		return result;
	}

	public int setMixerMainVideo(String videoId)
	{
		Log.d(TAG, "setMixerMainVideo, deviceId:" + videoId);
		
		return nativesetMixerMainVideo(videoId);
	}
	
	public int setMixerVideoSize(int width, int height, String bgImaggeId)
	{
		Log.d(TAG, "setMixerVideoSize, width:" + width + ",height=" + height + ",background:" + bgImaggeId);
		
		return nativesetMixerVideoSize(width, height, bgImaggeId);
	}
	
	/**
	 * Float and pixel forms place an overlay by the same layer index, x, y, w and h; all values
	 * are passed to native unchanged, with no checks on the Java side.
	 */
	public int addMixerOverlayVideo(String videoId, 
			int layerIndex, float x, float y, float w, float h)
	{
		 Log.d(TAG, "addMixerOverlayVideo, deviceId:" + videoId + ",zorder:" + layerIndex + ",x:" + x + ",y:" + y + ",w:" + w + ",h:" + h);
		
		return nativeaddMixerOverlayVideo(videoId, layerIndex, x, y, w, h);
	}
	
	public int addMixerOverlayVideoPixel(String videoId, 
			int layerIndex, int x, int y, int w, int h)
	{
        Log.d(TAG, "addMixerOverlayVideo, deviceId:" + videoId + ",zorder:" + layerIndex + ",x:" + x + ",y:" + y + ",w:" + w + ",h:" + h);
		
		return nativeaddMixerOverlayVideoPixel(videoId, layerIndex, x, y, w, h);
	}
	
	public int updateMixerOverlayVideo(String videoId, 
			int layerIndex, float x, float y, float w, float h)
	{
        Log.d(TAG, "updateMixerOverlayVideo, deviceId:" + videoId + ",zorder:" + layerIndex + ",x:" + x + ",y:" + y + ",w:" + w + ",h:" + h);
		
		return nativeupdateMixerOverlayVideo(videoId, layerIndex, x, y, w, h);
	}
	
	public int updateMixerOverlayVideoPixel(String videoId, 
			int layerIndex, int x, int y, int w, int h)
	{
        Log.d(TAG, "updateMixerOverlayVideo, deviceId:" + videoId + ",zorder:" + layerIndex + ",x:" + x + ",y:" + y + ",w:" + w + ",h:" + h);
		
		return nativeupdateMixerOverlayVideoPixel(videoId, layerIndex, x, y, w, h);
	}
	
	/**
	 * Removes an overlay by video ID; clearMixerVideos removes all mixer videos in one native
	 * call.
	 */
	public int removeOverlayVideo(String videoId)
	{
        Log.d(TAG, "removeOverlayVideo, deviceId:" + videoId);
		
		return nativeremoveMixerOverlayVideo(videoId);
	}
	
	public int clearMixerVideos()
	{
        Log.d(TAG, "clearMixerVideos,");
		
		return nativeclearMixerVideos();
	}
	
	public android.hardware.Camera getAndroidCamera()
	{
		// A static lookup in the WebRTC capture class; it uses neither this module's room nor its
		// native object.
		return VideoCaptureAndroid.getAndroidCamera();
	}
	
	public CameraCapability getCurrentRealCaptureCapability()
	{
		// The native result must be non-null, because toString is called on it for the log line.
		CameraCapability cap = nativegetRealCaptureCapability();
		Log.d(TAG, "getRealCaptureCapability, cap:" + cap.toString());
		
		return cap;
	}
	
	public int setVideoBitrate(String videoId, int start, int max)
	{
		// start and max are passed unchanged; the log line labels start as min.
		Log.d(TAG,"setVideoBitrate, deviceId=" + videoId + ",min:" + start + ",max:" + max);
		
		return nativesetVideoBitrate(videoId, start, max);
	}
	
	/**
	 * The native event sink is created once. The no-argument Handler constructor binds to the
	 * looper of the thread that runs it, so initHandler_main runs through
	 * AVDEngine.runOnLoopThreadSync and messages are handled on that thread.
	 */
	private boolean initHandler() {
		if (null == listener4native) {
			listener4native = new SDKListener();
		}
		if (null == listenerHandler) {
			AVDEngine.runOnLoopThreadSync(new Runnable() {
				@Override
				public void run() {
					initHandler_main();
				}
			});
		}
		
		return true;
	}
	
    private boolean initHandler_main()
    {
		listenerHandler = new Handler() {
            @Override
			public void handleMessage(Message msg) {
				Log.v(TAG, "handleMessage, msg:" + msg.toString());
				
	        	// With no user listener, each message is passed to the base handler and dropped;
	        	// nothing is kept for a listener set later.
	        	if (null == listener4cb) {
	        		super.handleMessage(msg);
					return;
				}
				
				// process incoming messages here
				switch (msg.what) {
					case msg_onCameraDataNotify:
					{
						// The Bundle keys level, description and fromId must match the ones
						// obtainMessage writes.
						listener4cb.onCameraDataNotify(msg.getData().getInt("level"),
								msg.getData().getString("description"),
								msg.getData().getString("fromId"));
					}
					break;
					case msg_onCameraStatusNotify:
					{
						// arg1 holds the status ordinal that SDKListener packed, mapped back
						// through values(); obj holds the camera ID.
						listener4cb.onCameraStatusNotify(Device.DeviceStatus.values()[msg.arg1], 
								(String)msg.obj);
					}
					break;
					case msg_onPublishCameraNotify:
					{
						listener4cb.onPublishCameraNotify((Camera)msg.obj);
					}
					break;
					case msg_onUnpublishCameraNotify:
					{
						Camera cam = (Camera)msg.obj;
						// A null camera is dropped without calling the user listener.
						if (null != cam) {
							// For the local device in single-camera mode, a notice for an ID other
							// than the recorded current one is replaced by the camera for the
							// current ID, and the current ID is then cleared. Example: a notice
							// for A while current is B delivers getCamera(B).
							if (isSelfDevice(cam.getId()) && getRoom().getLocalCameraSwith().isSingleCameraMode()) {
								String realLocalVideoId = getRoom().getLocalCameraSwith().getCurrentVideoId();
								if (null != realLocalVideoId && !realLocalVideoId.equals(cam.getId())) {
									cam = getCamera(realLocalVideoId);
								}
								getRoom().getLocalCameraSwith().setCurrentVideoId(null);
							}
							listener4cb.onUnpublishCameraNotify(cam);
						}
					}
					break;
					case msg_onSubscribeResult:
					{
						listener4cb.onSubscribeResult(msg.arg1, (String)msg.obj);
					}
					break;
					case msg_onUnsubscribeResult:
					{
						listener4cb.onUnsubscribeResult(msg.arg1, (String)msg.obj);
					}
					break;
					case msg_onPublishLocalResult:
					{
						listener4cb.onPublishLocalResult(msg.arg1, (String)msg.obj);
					}
					break;
					case msg_onUnpublishLocalResult:
					{
						listener4cb.onUnpublishLocalResult(msg.arg1, (String)msg.obj);
					}
					break;
					default: break;
				}
				
				// Every message, handled or not, also reaches the base Handler implementation
				// afterwards.
				super.handleMessage(msg);
            }
        };
        
        return true;
    }
    
    /**
     * Packs level, description and source ID into a Bundle for events that carry two strings and
     * an int, more than Message's arg1, arg2 and obj fields can hold.
     */
    private Message obtainMessage(int code, int level, String description, String fromId)
    {
        Message msg = Message.obtain(listenerHandler);
        msg.what = code;

        Bundle param = new Bundle();
        param.putInt("level", level);
        param.putString("description", description);
        param.putString("fromId", fromId);

        msg.setData(param);

        return msg;
    }

    /**
     * Each method only posts a Message holding its arguments, so the user Listener runs on the
     * handler's thread rather than the caller's; while the handler is null, events are dropped.
     */
    private class SDKListener implements Listener
    {

        public SDKListener()
        {
        }

        /**
         *摄像头状态信息
         */
        public void onCameraStatusNotify(Device.DeviceStatus deviceStatus, String deviceId)
        {
            if (null != listenerHandler) {
				// The status travels as its ordinal in arg1 and the ID as obj; arg2 is unused.
				Message msg = Message.obtain(listenerHandler, msg_onCameraStatusNotify, deviceStatus.ordinal(), 0, deviceId);
				listenerHandler.sendMessage(msg);
			}
        }
        /**
         *摄像头数据信息
         */
        public void onCameraDataNotify(int level, String description, String entityId)
        {
            if (null != listenerHandler) {
				// Uses the Bundle form because this event carries an int and two strings.
				Message msg = obtainMessage(msg_onCameraDataNotify, level, description, entityId);
				listenerHandler.sendMessage(msg);
			}
        }

        /**
         *发布摄像头信息通知
         */
        public void onPublishCameraNotify(Camera camera)
        {
        	if (null != listenerHandler) {
				// The Camera object itself travels as obj, and the handler may swap it for the
				// current local camera before delivery.
				Message msg = Message.obtain(listenerHandler, msg_onPublishCameraNotify, camera);
				listenerHandler.sendMessage(msg);
			}
        }

        /**
         *取消发布摄像头信息通知
         */
        public void onUnpublishCameraNotify(Camera camera)
        {
        	if (null != listenerHandler) {
				Message msg = Message.obtain(listenerHandler, msg_onUnpublishCameraNotify, camera);
				listenerHandler.sendMessage(msg);
			}
        }

        /**
         *订阅视频结果信息
         */
        public void onSubscribeResult(int result, String videoID)
        {
        	if (null != listenerHandler) {
				// The result goes in arg1 and the ID in obj; the remaining result events use the
				// same layout.
				Message msg = Message.obtain(listenerHandler, msg_onSubscribeResult, result, 0, videoID);
				listenerHandler.sendMessage(msg);
			}
        }

        /**
         *取消订阅视频结果信息
         */
        public void onUnsubscribeResult(int result, String videoID)
        {
            if (null != listenerHandler) {
				Message msg = Message.obtain(listenerHandler, msg_onUnsubscribeResult, result, 0, videoID);
				listenerHandler.sendMessage(msg);
			}
        }
		
		public void onPublishLocalResult(int result, String description) {
			if (null != listenerHandler) {
				Message msg = Message.obtain(listenerHandler, msg_onPublishLocalResult, result, 0, description);
				listenerHandler.sendMessage(msg);
			}
		}
		
		public void onUnpublishLocalResult(int result, String cameraId) {
			if (null != listenerHandler) {
				Message msg = Message.obtain(listenerHandler, msg_onUnpublishLocalResult, result, 0, cameraId);
				listenerHandler.sendMessage(msg);
			}
		}
    };
    
	/**
	 * MixerDataListener回调接口。 
	 * 实现该接口，收集混流数据。
	 *
	 */
	public interface MixerDataListener {
		/**
		 * 设置混流大小改变回调。
		 * 
		 * @param width 整个混流宽度
		 * @param height 整个混流高度
		 */
		public void onVideoSize(int width, int height);
		/**
		 * 本地数据回调 。
		 * 
		 * @param timestampe 时间戳
		 * @param data 数据
		 * @param length 数据长度
		 */
		public void onVideoData(long timestampe, byte[] data, int length);
	};
	
	
	/**
	 * Adapts renderer callbacks to a MixerDataListener: size changes are forwarded unchanged, and
	 * each frame is converted into the byte layout chosen by mVideoColorFormat.
	 */
	private class Cb2Listener implements VideoRenderer.Callbacks {
		private MixerDataListener outcb;
		private byte[] cbbuff;
		private long mPresentTimeUs;
		public Cb2Listener(MixerDataListener cb){
			outcb = cb;
		}

		@Override
		public void setSize(int width, int height) {
			if (outcb != null) {
				outcb.onVideoSize(width,  height);
			}
		}

		@Override
		public void renderFrame(VideoRenderer.I420Frame frame) {
			if (outcb != null) {
				// The buffer is sized from the first frame and again whenever the frame size
				// changes. The listener receives the same array while the size holds, so it must
				// copy any data it keeps past onVideoData.
				if (cbbuff == null || cbbuff.length != frame.dataLength()) {
					Log.i(TAG, "renderFrame: first frame recevied.");
					cbbuff = new byte[frame.dataLength()];
				}
				// The outer module's current color format is read on every frame, so a change made
				// through updateMixerDataColorFormat or setMixerDataListener applies from the next
				// frame; frame.pts is passed as the timestamp.
				frame.copyToArray(cbbuff, mVideoColorFormat);
				// Length is the buffer length, sized to this frame.
				outcb.onVideoData(frame.pts, cbbuff, cbbuff.length);
			}
		}
	};

    /**
     * Native entry points. Numbered families match the Java overloads: 1 takes a type ordinal or
     * nothing, 2 takes a camera ID or device, and 3 takes a fake device plus a capturer handle.
     * Render and capturer handles are the longs from nativeRender and getNativeobj.
     */
    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long obj_listener);
    
	private native int nativepreviewLocalCamera1(int type, long render);
	private native int nativepreviewLocalCamera2(String cameraId, long render);
    private native int nativepreviewLocalCamera3(Camera fakeDevice, long capturer, long render);

    private native int nativeunpreviewLocalCamera1();
    private native int nativeunpreviewLocalCamera2(String cameraId);

    private native int nativepublishLocalCamera1(int type);
    private native int nativepublishLocalCamera2(Camera device);
    private native int nativepublishLocalCamera3(Camera fakeDevice, long capturer);
	private native int nativeunpublishLocalCamera1();
	private native int nativeunpublishLocalCamera2(String videoId);

	private native int nativeswitchToLocalCamera1(int type);
    private native int nativeswitchLocalCamera2(String previousDevId, String nextDevId);
	
	private native int nativeupdateCameraData(String entityId, int level, String description);

    private native int nativesubscribe(String videoID);
    
    private native int nativeunsubscribe(String videoID);

    private native List<Camera> nativegetPublishedCameras();
    private native boolean nativeisCameraPublished(String deviceId);
    
    private native List<Camera> nativegetSubscribedCameras();
    private native boolean nativeisCameraSubscribed(String deviceId);
    
    private native List<Camera> nativegetLocalCameras();
    private native Camera nativegetCamera(String deviceId);
    
    private native CameraType nativegetCurrentCameraType();
	private native String nativegetLocalCameraIdByType(int type);

	private native List<CameraCapability> nativegetCameraCapability(String deviceId);
	
    private native int nativesetCaptureCapability(String deviceId, CameraCapability cap);

    private native int nativeremotecmdPublishCamera(Camera camera);
    private native int nativeremotecmdUnpublishCamera(String deviceId);
        
    private native int nativeattachRender(String videoId, long render);
    private native int nativedetachRender1(String videoId);
    private native int nativedetachRender2(long render);
    
    private native List<Camera> nativegetRemoteCameras(String userId);
    
    private native int nativesetVideoMixerListener(long render);
    private native int nativesetMixerMainVideo(String mainvideoId);
    private native int nativesetMixerVideoSize(int width, int height, String bgImaggeId);
    private native int nativeaddMixerOverlayVideo(String videoId, int layerIndex,
    		float x, float y, float w, float h);
    private native int nativeaddMixerOverlayVideoPixel(String videoId, int layerIndex,
    		int x, int y, int w, int h);
    private native int nativeupdateMixerOverlayVideo(String videoId, int layerIndex,
    		float x, float y, float w, float h);
    private native int nativeupdateMixerOverlayVideoPixel(String videoId, int layerIndex,
    		int x, int y, int w, int h);
    private native int nativeremoveMixerOverlayVideo(String videoId);
    
    private native int nativeclearMixerVideos();
    
    private native CameraCapability nativegetRealCaptureCapability();
    private native int nativesetVideoBitrate(String videoId, int start, int max);
}
