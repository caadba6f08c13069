/*
 * Viewer side of a live room: it opens a room without publishing, plays a stream into a
 * VideoRenderer, and can request a dialogue with the broadcaster. It adds a second listener for
 * dialogue and RTMP events. ViewerListenerHandler delivers those events, and it is created on the
 * engine loop thread while the base constructor calls initHandler.
 */
package cn.priladex.avd;

import android.os.Message;
import android.util.Log;

/**
 * 直播观看类
 */
public class LivecastViewer extends Livecast {
	private static final String TAG = "LivecastViewer";
	protected String mPlayUrl;
	protected VideoRenderer mRender;
	
	public interface Listener {

        /**
         * AVD视频事件回调(连麦).在{@link dialogue}接口调用后，接收连麦结果
         * 
         * @param result
         *            - 返回0表示连麦成功,具体错误码见 {@link STATUS}
         **/
		public void onDialogueResult(int result);
		
		 /**
		  * RTMP_URL变更通知.
         * 
         * @param rtmpUrl
         *            - RTMP_URL字符串
         **/
		public void onRtmpPlay(String rtmpUrl);
		
		public void onRtmpStop();
	}
	
	public int setBroadcasterId(String broadcasterId){
        Log.i(TAG, "setBroadcasterId, broadcasterId=" + broadcasterId);
        
        return nativesetBroadcasterId(broadcasterId);
	}
	
	//framework
	protected Listener listener4cb2  = null;
	//构造函数
	protected LivecastViewer(String roomId) { 
		// Passing false opens the room as a viewer rather than a publisher.
		super(roomId,false);
	}

	/**
	 * Registers the existing native listener handle for viewer events, so setListener must have
	 * been called first; otherwise the handle passed is 0.
	 */
	public int setListener2(Listener listener){
        Log.i(TAG, "setListener2, nativeListener:" + nativeListener + ",listener:" + listener);
        
        listener4cb2  = listener;
        
        return nativeviewersetListener2(nativeListener);
	}

    /**
     * 连麦观看.
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int dialogue(){
        Log.i(TAG, "dialogue, render=" + this.mRender);
        
        return nativedialogue();
    }
    /**
     * 观看直播.
     * @param playUrl 启动直播时返回的rtmpplay的地址
     * @param render - 需要接收流的VideoRenderer
     * 
     * @return 返回0表示成功, 返回其他值表示失败, 具体错误码见 {@link STATUS}
     */
    public int watchRoom(String playUrl,VideoRenderer render){
        Log.i(TAG, "watchRoom, playUrl=" + playUrl + ",render=" + render);
 
        this.mPlayUrl = playUrl;
        mRender = render;
        
        // render must be non-null, because its native handle is read here.
        return nativewatchRoom(playUrl, mRender.nativeRender());
    }
 
	@Override
	protected void dispose() {
		// Detaches viewer events on the native side before the base dispose frees the listener
		// handle.
		nativeviewersetListener2(0);
		listener4cb2 = null;
		 
        super.dispose();
	}

	/**
	 * Runs from the Livecast constructor; the handler is built inside
	 * AVDEngine.runOnLoopThreadSync, so the no-arg Handler binds to that loop thread's Looper and
	 * the callbacks run there.
	 */
	protected boolean initHandler(){
		super.initHandler();
		
        if (null == listenerHandler){
            AVDEngine.runOnLoopThreadSync(new Runnable() {
                public void run(){
                		
                	initHandler_main();
                }
            });
        }
        
        return true;
	}
	
	private boolean initHandler_main(){
		listenerHandler = new ViewerListenerHandler();
		
		return  true;
	}
	
	protected class ViewerListenerHandler extends ListenerHandler {
        public ViewerListenerHandler() {
            
        }

        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage, msg:" + msg.toString());
            
            // Viewer events are dropped unless the base listener from setListener is also set,
            // even when listener4cb2 is non-null.
            if(null == listener4cb){
                super.handleMessage(msg);
                return;
            }
            
            switch (msg.what){
            
            case msg_onDialogueResult:
            	if (null != listener4cb2) {
            		listener4cb2.onDialogueResult(msg.arg1);
            	}
                break;
                
            case msg_onRtmpPlay:
            	if (null != listener4cb2) {
            		listener4cb2.onRtmpPlay((String)msg.obj);
            	}
                break;
            
            case msg_onRtmpStop:
            	if (null != listener4cb2) {
            		listener4cb2.onRtmpStop();
            	}
                break;
            
            default:{
                break;
            }
            }
            
            // Passes every message on to the base handler, which handles the status code.
            super.handleMessage(msg);
        }
        
	};
	
}
