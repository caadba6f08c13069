/*
 * Wraps one native live-broadcast room, identified by the handle nativeobj, and forwards calls
 * such as hangup, camera switch and options to native methods on that handle. Native events arrive
 * on the inner SDKListener, which packs them into Messages for listenerHandler so the app Listener
 * is called on that handler's thread; ListenerHandler unpacks the status event. A static list of
 * rooms can be searched by room id and disposed as a whole. The constructor must run initHandler
 * before setListener creates the native listener, and dispose frees the listener and the native
 * object in a fixed order.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 直播管理类
 */
public class Livecast {
	private static final String TAG = "Livecast";

	/**
	 * Handle to the native room; it is 0 once released, and the constructor refuses to finish with
	 * 0.
	 */
	protected long nativeobj;
	
	//framework接口
	public interface Listener {
		public void onLivecastStatus(LivecastStatus status);
	}

	/**
	 * Sent across threads as its ordinal and rebuilt with values()[ordinal], so the order of these
	 * constants must not change.
	 */
	public enum LivecastStatus {
		lc_init,			// 默认状态
		lc_connecting,      // 正在连接
		lc_livecast,        // 直播中
		lc_dialogue,        // 连麦互动
		lc_reconnecting     // 重连中
	}

	//support array
	protected static List<Livecast> rooms = null;
	
	/**
	 * App callback, read on the handler thread at delivery time, so setting it to null also stops
	 * delivery of messages already queued.
	 */
	protected Listener listener4cb = null;
	protected Handler listenerHandler = null;
	/**
	 * Object handed to the native side to receive events; initHandler creates it and setListener
	 * wraps it into nativeListener.
	 */
	protected SDKListener listener4native = null;
	/**
	 * Native listener handle, created at most once per room; 0 means not created yet or already
	 * freed.
	 */
	protected long nativeListener;
	protected NetworkProberLister _netProber = null;
	protected AudioRoute audioRoute;
	
    //internal
	protected static Livecast obtain(String roomId){
			
		// The list is created lazily on the first lookup; the search then runs under the list
		// lock, asks the native side for each room's id, and returns null when the list is empty
		// or no id matches.
		if(null == rooms){
			rooms = new LinkedList<Livecast>();
		}
	
		synchronized (rooms) {
			
			Livecast room = null;
			for (Iterator<Livecast> iterator = rooms.iterator();
					iterator.hasNext();) {
				 room = iterator.next();
				
				if(room.getRoomId().equals(roomId)){
					
					return room;
				}
			}

		}

		return null;
	}
	
	/**
	 * Disposes every room and then empties the list, all under the list lock, so obtain cannot
	 * return a room while it is being disposed.
	 */
	protected static void clearRooms(){
		
		if(null != rooms){
			Log.i(TAG, "clearRooms, rooms:" + rooms.size());
			
			synchronized (rooms) {
				
				for (Iterator<Livecast> iterator = rooms.iterator();
						iterator.hasNext();) {
					Livecast room =  iterator.next();
					room.dispose();
				}
				
				rooms.clear();
			}
        }		
	}
	
	/**
	 * Removes the room from the list first so obtain can no longer return it, then releases its
	 * native resources; a null room does nothing.
	 */
	public static void destoryRoom(Livecast room){
		Log.i(TAG, "destoryRoom, room:" + room);
		
		if (room != null) {
			synchronized (rooms) {
                rooms.remove(room);
			}
			room.dispose();
			Log.v(TAG, "destoryRoom, out:");
		}
    }

	//构造函数
	protected Livecast(String roomId, boolean publish) {

		// Must run before nativeobtain and before any setListener call, because setListener passes
		// listener4native, which this creates.
		initHandler();

		nativeobj = nativeobtain(roomId, publish);
		// A zero handle means the native room was not created; throwing keeps a half-built
		// instance from being used.
		if (0 == nativeobj) {
			
			throw new RuntimeException("Failed to Create Livecast!");
		}
		
		audioRoute = new AudioRoute();
        // Rooms start in hands-free audio mode.
        audioRoute.setHandFree(true);
		
		Log.i(TAG, "Livecast, roomId:" + roomId + "this=" + this
				+ ",nativeobj=" + nativeobj);
	}
	
	/**
	 * 设置listener, 接收房间事件回调.
	 * 
	 * @param listener - Listener(注意, 接口必须重载实现)
	 * 
     * @return 返回0
	 */
	public int setListener(Livecast.Listener listener) {
		Log.i(TAG, "setListener, nativeRoom:" + nativeobj + ",listener:" + listener);

		listener4cb = listener;

		// Only the first call creates and registers the native listener; later calls just swap
		// listener4cb, and the result is 0 in every case.
		if (0 == nativeListener) {
						
			nativeListener = nativeCreateListener(listener4native);
			nativesetListener(nativeListener);
		}
      
		Log.v(TAG, "setListener, out:");
       
		return 0;
	}
		
	public boolean isDialogue(){
		
		return nativeisDialogue();
	}

	public int hangup(){
		Log.i(TAG, "hangup, ");
		
		return nativehangup();
	}

    /**
     * 截图.
     * 
     * @param path
     *            - 图片文件名.
     * @param quality
     *            - 图片质量.
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int captureImage(String path,int quality){
        Log.i(TAG, "captureImage, fileName:" + path + ",quality:" + quality);
        
        return nativecaptureImage(path,quality);
    }
	

	/**
	 * 成员管理
	 */
    public MUserManager getUserManager(){
        
        return null;
    }
	
	/**
	 * 取得直播状态
	 */
	public LivecastStatus getLiveStatus(){
		
		return nativegetLiveStatus();
	}
	
	public String getRoomId(){

		return nativegetRoomId();
	}
	
    /**
     * 打开/关闭静音.
     * 
     * @param isMute
     *            - 是否静音.
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int muteMicrophone(boolean isMute){
        Log.i(TAG, "muteMicrophone,isMute=" + isMute);
        
       return nativemuteMicrophone(isMute);
    }
	
    /**
     * 切换前后摄像头.
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int switchCamera(){
        Log.i(TAG, "switchCamera,");
        
        return nativerswitchCamera();
    }
    
    /**
     * 设置视频数据的来源.传入null时清除视频来源.
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int setVideoSource(FakeVideoCapturer vcapturer){
        Log.i(TAG, "setVideoSource,vcapturer=" + vcapturer);
        
        // A null capturer passes handle 0, which clears the video source.
        return nativesetVideoSource( vcapturer == null?0:vcapturer.getNativeobj());
    }
	
    /**
     * 设置房间实例的属性.设置值的合法范围见 {@link Room.Option }
     * 
     * @param type
     *            - .
     * @param svalue 
     *            - .
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int setOption(Room.Option type, String svalue){
        Log.i(TAG, "setOption, type:" + type + ",svalue:" + svalue);
        
        // The option is passed by ordinal, so the order of Room.Option's constants must match what
        // the native side expects.
        return nativersetOption(type.ordinal(), svalue);
    }
	
    /**
     * 取得房间相关的属性v.使用详见 {@link Room.Option}
     * 
     * @param type
     *            - .
     * 
     * @return 返回值
     */        
    public String getOption(Room.Option type){
        
        return nativergetOption(type.ordinal());
    }
	
	/**
	 * Unregisters the network prober, detaches the native listener with nativesetListener(0)
	 * before freeing it, then releases the native room; each handle is zeroed after use, so a
	 * second dispose skips the native frees.
	 */
	protected void dispose(){
		Log.d(TAG, "Room dispose ");
		
		listener4cb = null;
	
		if(null != _netProber){
			NetworkProber.instance().unregisterReceiver(_netProber);
			_netProber = null;
		}
		
        nativesetListener(0);

        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
            nativeListener = 0;
        }
		
		if (0 != nativeobj){
			
			nativerelease(nativeobj);
			nativeobj = 0;
		}
		
		//framework
		listenerHandler  = null;
			
		//AVD interface
		listener4native = null;
	
		Log.d(TAG, "dispose, out:");
	}
	
	/**
	 * Registers at most one network receiver per room; dispose unregisters it.
	 */
	protected void beginNetProber(){
		
		if(null == _netProber){
			
			_netProber = new NetworkProberLister();
        	NetworkProber.instance().registerReceiver(_netProber);
		}
	}
	
	//native interface
	protected static native long nativeobtain(String roomId, boolean publish);
    protected static native void nativerelease(long nativeobj);
    
    protected native int nativeviewersetListener2(long listener);
    protected native int nativesetListener(long listener);
    
    protected native String nativegetRoomId();
    protected native boolean nativeisDialogue();
    protected native LivecastStatus nativegetLiveStatus();
    protected native int nativersetOption(int type, String svalue);
    protected native String nativergetOption(int type);
    protected native int nativeunpublish();
    protected native int nativepublish(String publish_url,long renderder);
    protected native int nativesetBroadcasterId(String broadcasterId);
    protected native int nativedialogue();
    protected native int nativewatchRoom(String playUrl,long render);
    protected native int nativerswitchCamera();
    protected native int nativesetVideoSource(long vcapturer);
    protected native int nativehangup();
    protected native long nativegetMUserManager();
    protected native int nativereConnect();
    protected native int nativecaptureImage(String fileName, int quality);
    protected native int nativekickoutUser(int reason,String userId);
    
    //callback
    protected static native long nativeCreateListener(Listener listener);
    protected static native void nativeFreeListener(long listener);
    protected native int nativemuteMicrophone(boolean isMute);
    
    protected native int nativesetLiveMainVideo(String  userId);
    protected native int nativeaddLiveSubVideo(String userId , int indexId , float top_percent , float left_percent , float width_percent , float height_percent );
    protected native int nativeupdateLiveSubVideo(String userId , int indexId , float top_percent , float left_percent , float width_percent , float height_percent );
    protected native void nativeremoveLiveSubVideo(String userId );
    protected native void nativeclearLiveSubVideos();
    
    protected native int nativeautoLayoutParams(boolean autoLayout, float width , float height,float x_begin , float y_begin);
    protected native int nativesetLiveVideoScaleType(int scaleType);
    protected native int nativesetLiveVideoTypeaSize(int layoutType,int width,int height);//长-宽
    protected native int nativesetLiveVideoBackgroud(String filePath);
    protected native List<VideoDevice> nativegetPublishedVideos();

    protected native int nativemainbdsetListener2(long listener);        

	/**
	 * Receives native events on whatever thread calls them and posts each one as a Message to
	 * listenerHandler, dropping it when no handler exists; statuses and integer results go in
	 * arg1, the play URL in obj.
	 */
	protected class SDKListener implements Livecast.Listener,
			MainBroadcaster.Listener, LivecastViewer.Listener {

		public SDKListener() {
		}

		//Framework
		@Override
		public void onLivecastStatus(LivecastStatus status) {
			if (listenerHandler != null) {
				Message msg = Message.obtain(listenerHandler,
						msg_onLivecastStatus, status.ordinal(), 0);
				listenerHandler.sendMessage(msg);
			}
		}

		@Override
		public void onPublishResult(int result) {
			if (listenerHandler != null) {
				Message msg = Message.obtain(listenerHandler,
						msg_onPublishResult, result, 0);
				
				listenerHandler.sendMessage(msg);
			}
		}

		@Override
		public void onDialogueResult(int result) {
			if (listenerHandler != null) {
				Message msg = Message.obtain(listenerHandler,
						msg_onDialogueResult, result, 0);
				
				listenerHandler.sendMessage(msg);
			}
		}

		@Override
		public void onRtmpPlay(String rtmpUrl) {
			if (listenerHandler != null) {
				Message msg = Message.obtain(listenerHandler,
						msg_onRtmpPlay, rtmpUrl);
				listenerHandler.sendMessage(msg);
			}
		}

		@Override
		public void onRtmpStop() {
			if (listenerHandler != null) {
				Message msg = Message.obtain(listenerHandler, msg_onRtmpStop);
				listenerHandler.sendMessage(msg);
			}
		}

	};

    /**
     * Message codes shared by SDKListener and the handlers; each must be distinct so the switch
     * statements route messages correctly.
     */
    protected final int msg_onLivecastStatus = 1;
    protected final int msg_onPublishResult = 100;
    protected final int msg_onDialogueResult = 200;
    protected final int msg_onRtmpPlay = 201;
    protected final int msg_onRtmpStop = 202;
    
	/**
	 * The base version only creates the SDKListener; creating listenerHandler is left to
	 * subclasses.
	 */
	protected boolean initHandler() {
	
			if(null == listener4native){
				listener4native = new SDKListener();
			}
			
		return true;
	}
	
    /**
     * Delivers only the status message to listener4cb; other codes fall through, so a subclass
     * handler can deal with them before calling this one.
     */
    protected class ListenerHandler extends Handler {
        
        public ListenerHandler() {
            
        }

        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage, msg:" + msg.toString());
            
            // With no app listener set, queued events are discarded.
            if(null == listener4cb){
                super.handleMessage(msg);
                return;
            }
            
            switch (msg.what){
            case msg_onLivecastStatus:
                // arg1 holds the ordinal packed by SDKListener.onLivecastStatus; for example, 2
                // maps back to lc_livecast.
                listener4cb.onLivecastStatus(LivecastStatus.values()[msg.arg1]);
                break;
                
            default:{
                break;
            }
            } 
            
            super.handleMessage(msg);
        }
    	
    };
    
    /**
     * Any network change other than a disconnect asks the native room to reconnect.
     */
    class NetworkProberLister implements NetworkProber.Listener{
    	
    	@Override
		public void onNetworkChanged(NetworkProber.Status status) {
    		
    		Log.v(TAG, "onNetworkChanged status=" + status);
			if(status != NetworkProber.Status.Network_Diconnected){
				nativereConnect();
			}
		}
    }
}
