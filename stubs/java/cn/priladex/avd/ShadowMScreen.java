/*
 * Stands in for the AVD native library's screen sharing on the in-process MCU (StandInMcu):
 * published screens (fake cameras over a screen FakeVideoCapturer, and peers' screens),
 * subscribe, unsubscribe and renders.
 */
package cn.priladex.avd;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MScreen.class)
public class ShadowMScreen {
	@RealObject
	private MScreen real;

	private StandInMcu.RoomState st() {
		return StandInMcu.of(real.getRoom());
	}

	@Implementation
	protected long nativeCreateListener(MScreen.Listener listener) {
		st().screenL = listener;
		return StandInMcu.put(listener);
	}

	@Implementation
	protected void nativeFreeListener(long nativeListener) {
		if (st().screenL == StandInMcu.get(nativeListener)) st().screenL = null;
		StandInMcu.free(nativeListener);
	}

	@Implementation
	protected int nativesubscribe(String deviceId) {
		return ShadowMVideo.subscribe(st(), deviceId, true, true);
	}

	@Implementation
	protected int nativeunsubscribe(String deviceId) {
		return ShadowMVideo.subscribe(st(), deviceId, true, false);
	}

	private List<MScreen.ScreenWindow> screens(boolean subscribed) {
		StandInMcu.RoomState r = st();
		List<MScreen.ScreenWindow> l = new ArrayList<MScreen.ScreenWindow>();
		for (StandInMcu.Dev d : r.published(true)) {
			if (!subscribed || r.subscribed.contains(d.id)) l.add(d.window());
		}
		return l;
	}

	@Implementation
	protected List<MScreen.ScreenWindow> nativegetPublishedScreens() {
		return screens(false);
	}

	@Implementation
	protected List<MScreen.ScreenWindow> nativegetSubscribedScreens() {
		return screens(true);
	}

	@Implementation
	protected boolean nativeisScreenSubscribed(String deviceId) {
		StandInMcu.Dev d = st().devs.get(deviceId);
		return null != d && d.screen && st().subscribed.contains(deviceId);
	}

	@Implementation
	protected int nativeattachRender(String deviceId, long render) {
		StandInMcu.RoomState r = st();
		if (0 == render) return ErrorCode.Err_Invalid_Arg;
		if (null == r.devs.get(deviceId)) return ErrorCode.Err_Not_Found;
		r.attached.put(render, deviceId);
		return 0;
	}

	@Implementation
	protected int nativedetachRender2(long render) {
		return null == st().attached.remove(render) ? ErrorCode.Err_Not_Found : 0;
	}
}
