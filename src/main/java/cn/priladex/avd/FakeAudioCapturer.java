/*
 * Holds one process-wide native audio capturer into which the app pushes its own PCM or AAC
 * frames. The instance is created lazily on the first call to instance(). If native creation
 * returns a zero handle, the constructor's RuntimeException surfaces from that first call. dispose
 * frees the handle and zeroes it, so a second call does nothing.
 */
package cn.priladex.avd;

import android.util.Log;

public class FakeAudioCapturer {
	private static final String TAG = "FakeAudioCapturer";

	/**
	 * Handle to the native capturer; zero means none is held.
	 */
	private long nativeobj = 0;
	/**
	 * The holder class is initialised by the JVM on first access, so the native capturer is
	 * created once, on the first call.
	 */
	public static FakeAudioCapturer instance() {
		return SingletonHolder.INSTANCE;
	}
	
	private static class SingletonHolder {
		static final FakeAudioCapturer INSTANCE = new FakeAudioCapturer();
	}
	
	public static void destoryCapturer(FakeAudioCapturer audioCapturer) {
		Log.d(TAG, "destoryAudioCapturer, capturer:" + audioCapturer);
		if (null != audioCapturer) {
			

			Log.v(TAG, "destoryAudioCapturer, out:");
		}
	}

	// - just initialize after instance
	private FakeAudioCapturer() {

		nativeobj = nativeCreateAudioCapturer();		
		if (0 == nativeobj)
			throw new RuntimeException("Failed to Create FakeAudioCapturer!");
	}

	protected void dispose() {
		if (0 != nativeobj) {
			nativeFreeAudioCapturer(nativeobj);
			nativeobj = 0;
		}
	}
	public boolean isRunning( ) {
		return nativeisRunning();
	}
	
	public int enable(boolean enable) {
		return nativeenable(enable);
	}
	/**
	 * Passes the raw frame straight through and returns the native result code unchanged.
	 */
	public int inputCapturedFrame(long timestamp, int nSamplesPerSec, int nChannels,
			 byte[] data,int size) {
		 return nativeinputCapturedFrame(timestamp, nSamplesPerSec, nChannels,data,size);
	}
	
	 /**
	  * AAC frames carry their bitrate along with the sample rate and channel count.
	  */
	 public int inputAACFrame(  long timestamp, int nSamplesPerSec, int nChannels,
			 byte[] data, int size, int bitrate) {
		 	return nativeinputAACFrame( timestamp, nSamplesPerSec, nChannels,
					 data, size, bitrate);
		 }
	private native long nativeCreateAudioCapturer();
	private native void nativeFreeAudioCapturer(long handle);
	private native boolean nativeisRunning( );
	private native int nativeenable(boolean enable);
	private native int nativeinputCapturedFrame(long timestamp, int nSamplesPerSec, int nChannels,
			 byte[] data,int size);
	 private native int nativeinputAACFrame( long timestamp, int nSamplesPerSec, int nChannels,
			 byte[] data, int size, int bitrate);
	

}
