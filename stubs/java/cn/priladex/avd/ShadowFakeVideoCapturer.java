/*
 * Stands in for the AVD native library's external video capturer (StandInMcu.Cap): it starts
 * (onStart) while a fake camera or screen over it is previewed or published and stops (onStop)
 * after; its frames reach that device's renders as I420Frames. Encoded frames are taken, not
 * decoded.
 */
package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FakeVideoCapturer.class)
public class ShadowFakeVideoCapturer {
	@RealObject
	private FakeVideoCapturer real;

	@Implementation
	protected long nativeCreateListener(FakeVideoCapturer.Listener listener) {
		return StandInMcu.put(listener);
	}

	@Implementation
	protected void nativeFreeListener(long handle) {
		StandInMcu.free(handle);
	}

	@Implementation
	protected long nativeCreateVideoCapturer(long listener, int fourFormat, boolean isScreen) {
		StandInMcu.Cap c = new StandInMcu.Cap();
		c.listener = (FakeVideoCapturer.Listener) StandInMcu.get(listener);
		c.screen = isScreen;
		return null == c.listener ? 0 : StandInMcu.put(c);
	}

	@Implementation
	protected void nativeFreeVideoCapturer(long handle) {
		for (StandInMcu.RoomState r : StandInMcu.mcu().rooms.values()) {
			for (StandInMcu.Dev d : r.devs.values()) {
				if (handle == d.capturer) d.capturer = 0;
			}
		}
		StandInMcu.free(handle);
	}

	@Implementation
	protected int nativeinputCapturedFrame(long timestamp, int fourFormat, int width, int height, byte[] data, int size, int rotation, boolean horizontalFlip) {
		return StandInMcu.inputFrame(real.getNativeobj(), timestamp, fourFormat, width, height, data, size, rotation, horizontalFlip);
	}

	@Implementation
	protected int nativeinputEncodedFrame(long timestamp, int width, int height, byte[] data, int size) {
		StandInMcu.Cap c = (StandInMcu.Cap) StandInMcu.get(real.getNativeobj());
		if (null == c || !c.running) return ErrorCode.Err_Wrong_Status;
		return (null == data || size < 0 || size > data.length) ? ErrorCode.Err_Invalid_Arg : 0;
	}
}
