/*
 * Wraps a native video capturer that the app feeds with its own frames: raw frames in one
 * FourccType format, or encoded H.264 frames. Construction creates a native listener bound to a
 * Java SDKListener, then a native capturer bound to that listener. Native start and stop callbacks
 * update misRunning and post messages to a Handler built on the engine loop thread. That Handler
 * forwards the messages to the app's Listener. dispose frees the capturer before the listener and
 * drops all references.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class FakeVideoCapturer
{
	private static final String TAG = "FakeVideoCapturer";
	private long nativeobj = 0;

	private long nativeListener = 0;

	/**
	 * App callback target. dispose clears it, so messages still queued after that are not
	 * delivered.
	 */
	private Listener       listener4cb = null;
	private Handler                     listenerHandler = null;
	private SDKListener listener4native = null;
	private static final int msg_onStart = 1;
	private static final int msg_onStop = 2;
	/**
	 * Written from the native callbacks through SDKListener and read by isRunning.
	 */
	private boolean misRunning;



	/**
	 * The ordinal of each constant is passed to native code, so reordering the constants changes
	 * the values native code receives.
	 */
	public enum FourccType {
		ft_I420,
		ft_YV12,
		ft_NV21,
		ft_NV12,
		ft_YUY2,
		ft_UYVY,
		ft_MJPG,
		ft_ARGB,
		ft_24BG,
		ft_H264,
	};
	private FourccType mfourFormat;

	public static interface Listener {
		void onStart();
		void onStop();
	}
	
	/**
	 * Any exception thrown during construction is logged and turned into a null result, so callers
	 * must check for null.
	 */
	public static FakeVideoCapturer Create(Listener listener, FourccType fourFormat, boolean isScreen) {
		Log.i(TAG, "Create FakeVideoCapturer: listener=" + listener + ",fourFormat=" + fourFormat + ",isScreen=" + isScreen);
		FakeVideoCapturer cap = null;

		try {
			cap = new FakeVideoCapturer(listener, fourFormat, isScreen);
		} catch (Exception e) {
			Log.e(TAG, "Create FakeVideoCapturer failed. e:" + e.toString());
			return null;
		}

		Log.i(TAG, "Create FakeVideoCapturer success.");
		return cap;
	}

	public static void destoryCapturer(FakeVideoCapturer videoCapturer) {
		Log.d(TAG, "destoryVideoCapturer, capturer:" + videoCapturer);
		if (null != videoCapturer) {
			videoCapturer.dispose();

			Log.v(TAG, "destoryVideoCapturer, out:");
		}
	}

	public boolean isRunning( ) {
		return misRunning;
	}

 	public int inputCapturedFrame(long timestamp, int width, int height,
			 byte[] data,int size, int rotation, boolean horizontalFlip)
	{
		return inputCapturedFrame(timestamp, width, height,data,size,rotation,horizontalFlip,mfourFormat);
	}
	public int inputCapturedFrame(long timestamp, int width, int height,byte[] data,int size, int rotation, boolean horizontalFlip,FourccType type)
	{
		// H.264 is rejected on the raw path. A capturer created with ft_H264 that calls the short
		// overload gets 1009 back and must use inputEncodedFrame instead.
		if (type==FourccType.ft_H264)
			return ErrorCode.Err_Not_Available;
		else
			return nativeinputCapturedFrame(timestamp, type.ordinal(), width, height, data,size,rotation,horizontalFlip);
	}
	public int inputEncodedFrame(long timestamp, int width, int height,byte[] data,int size)
	{
		// The reverse check: encoded input is accepted only when the capturer was created with
		// ft_H264.
		if (mfourFormat!=FourccType.ft_H264)
			return ErrorCode.Err_Not_Available;
		else
			return nativeinputEncodedFrame(timestamp, width, height,data,size);
	}

	protected long getNativeobj() {
		return nativeobj;
	}
	protected FakeVideoCapturer( Listener listener, FourccType fourFormat,boolean isScreen)
	{
		
		Log.d(TAG, "FakeVideoCapturer in" );
		this.listener4cb =  listener;
		if(0==nativeListener)  {
			// Must run before nativeCreateListener; otherwise listener4native would still be null
			// when it is handed to native code.
			initHandler();
			nativeListener = nativeCreateListener(listener4native);
			Log.d(TAG, "FakeVideoCapturer, Create nativelistener:"+nativeListener);
			
		}
		if(0==nativeListener) {
			throw new RuntimeException("Failed to Create FakeVideoCapturer nativeListener!");
			
		}
		nativeobj =nativeCreateVideoCapturer(nativeListener, fourFormat.ordinal(), isScreen);
		if(0==nativeobj) {
			// The listener is freed before throwing, so a failed construction does not keep the
			// native listener.
			nativeFreeListener(nativeListener);
			throw new RuntimeException("Failed to Create native FakeVideoCapturer!");
			
		}
		misRunning=false;
		this.mfourFormat=fourFormat;
		Log.d(TAG, "FakeVideoCapturer, this="+this+",nativeobj="+nativeobj+",nativeListener="+nativeListener);
		
	}
	
	 protected void dispose() {
		 Log.d(TAG, "FakeVideoCapturer dispose ");
		 listener4cb=null;
		 if (0 != nativeobj) {
			 // The capturer is freed before the listener it was created with.
			 nativeFreeVideoCapturer(nativeobj);
			 nativeobj = 0;
		 }
		 
		 if (0!=nativeListener) {
			 nativeFreeListener(nativeListener);
			 nativeListener = 0;
		 }
		 listenerHandler=null;
		 listener4native=null;
		 Log.d(TAG, "FakeVideoCapturer dispose, out:");
	 }
	 
	 private boolean initHandler() {
			if(listener4native==null) {
				listener4native = new SDKListener();
			}
				if(listenerHandler==null) {
					// The Handler is built inside a runnable given to
					// AVDEngine.runOnLoopThreadSync, so new Handler() binds to the Looper of the
					// thread that runs it.
					AVDEngine.runOnLoopThreadSync(new Runnable(){

						@Override
						public void run() {
							initHandler_main();
						}
						
					});
				}

				return true;
		}
		// not allowed to call in mainthread
		private boolean initHandler_main() {
			listenerHandler =  new Handler() {
			
				@Override
				public void handleMessage(Message msg) {
					Log.v(TAG, "handleMessage, msg:"+msg.toString());
					// When the app listener is gone, the message is passed to the default handling
					// and no callback runs.
					if(listener4cb == null) {
						super.handleMessage(msg);
					}
					else{			
						switch(msg.what) {
						case msg_onStart:
							listener4cb.onStart();;
							break;
						case msg_onStop:
							listener4cb.onStop();
							break;
							default:
								break;
						}
						
						super.handleMessage(msg);
					}	
				}
				
			};
			return true;
		}
		private class SDKListener implements Listener {
			public SDKListener() {				
			}
			public  void onStart() {
				// misRunning is set before the message is posted, so isRunning already reports
				// true before the app's onStart runs.
				misRunning=true;
				Log.i(TAG, "SDKListener onStart" );
				if(listenerHandler != null) {
					Message msg = Message.obtain(listenerHandler, msg_onStart);
					listenerHandler.sendMessage(msg);
				}

			 }
			public  void onStop(){
				Log.i(TAG, "SDKListener onStop" );
				misRunning=false;
				if(listenerHandler != null) {
					Message msg = Message.obtain(listenerHandler, msg_onStop);
					listenerHandler.sendMessage(msg);
				}
			}
		}
	private native long nativeCreateListener(Listener listener);
	private native long nativeCreateVideoCapturer(long listener, int fourFormat,boolean isScreen);
	private native void nativeFreeVideoCapturer(long handle);
	private native void nativeFreeListener(long handle);
	private native boolean nativeisRunning( );
	private native int nativeinputCapturedFrame(long timestamp, int fourFormat,
			int width, int height, byte[] data,int size, int rotation, boolean horizontalFlip);
	
	private native int nativeinputEncodedFrame( long timestamp, int width, int height,byte[] data,int size);

}
