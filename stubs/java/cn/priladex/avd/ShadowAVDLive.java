/*
 * Stands in for the AVD native library's live manager: lives of scheduled rooms kept by id on the
 * in-process MCU (StandInMcu), each call answered through the listener with the kept info.
 */
package cn.priladex.avd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AVDLive.class)
public class ShadowAVDLive {
	private AVDLive.Listener listener;	// on the shadow: the Java singleton outlives the MCU state

	@Implementation
	protected static long nativegetAVDLive() {
		return StandInMcu.put(AVDLive.class);
	}

	@Implementation
	protected long nativeCreateListener(AVDLive.Listener listener4native) {
		listener = listener4native;
		return StandInMcu.put(listener4native);
	}

	@Implementation
	protected void nativeFreeListener(long nativelistener) {
		listener = null;
		StandInMcu.free(nativelistener);
	}

	private static AVDLive.LiveInfo copy(AVDLive.LiveInfo i) {
		return null == i ? null : new AVDLive.LiveInfo(i.audioType, i.videoType, i.status, (int) i.duration, i.id, i.name,
				i.description, i.tags, i.userId, i.createTime, i.roomId, i.publishurl, i.rtmpurl, i.hlsurl);
	}

	private static boolean empty(String s) {
		return null == s || s.isEmpty();
	}

	/** Needs roomId (of a scheduled room), name and userId; the live starts at once. */
	@Implementation
	protected int nativecreateUserLive(AVDLive.LiveInfo info) {
		if (!StandInMcu.engineWorking()) return ErrorCode.Err_Not_Initialized;
		if (empty(info.roomId) || empty(info.name) || empty(info.userId)) return ErrorCode.Err_Invalid_Arg;
		AVDLive.LiveInfo kept = null;
		if (null != ShadowAVDEngine.getScheduledRoom(info.roomId)) {
			kept = new AVDLive.LiveInfo(info.audioType, info.videoType, AVDLive.LiveStatus.ls_living, 0, StandInMcu.newId("live"),
					info.name, info.description, info.tags, info.userId, StandInMcu.TIME.format(new Date()), info.roomId,
					info.publishurl, info.rtmpurl, info.hlsurl);
			StandInMcu.mcu().lives.put(kept.id, kept);
		}
		if (null != listener) listener.onCreateUserLive(null == kept ? ErrorCode.Err_Room_None : 0, null == kept ? info : copy(kept));
		return 0;
	}

	@Implementation
	protected int nativestopLive(String liveId) {
		AVDLive.LiveInfo l = StandInMcu.mcu().lives.get(liveId);
		int err = null == l ? ErrorCode.Err_Not_Found : (AVDLive.LiveStatus.ls_living != l.status ? ErrorCode.Err_Wrong_Status : 0);
		if (0 == err) {
			l.status = AVDLive.LiveStatus.ls_stopped;
			l.duration = StandInMcu.since(l.createTime);
		}
		if (null != listener) listener.onStopLive(err, liveId);
		return 0;
	}

	@Implementation
	protected int nativegetLiveInfo(String liveId) {
		AVDLive.LiveInfo l = StandInMcu.mcu().lives.get(liveId);
		if (null != listener) listener.onLiveInfo(null == l ? ErrorCode.Err_Not_Found : 0, copy(l));
		return 0;
	}

	@Implementation
	protected int nativefindLiveInfos(int begindex, int ncount, String filter) {
		List<AVDLive.LiveInfo> found = new ArrayList<AVDLive.LiveInfo>();
		boolean valid = null != StandInMcu.matches(filter, "", "", "");
		for (AVDLive.LiveInfo l : StandInMcu.mcu().lives.values()) {
			if (valid && StandInMcu.matches(filter, l.userId, l.roomId, l.status.name())) found.add(copy(l));
		}
		if (null != listener) listener.onLiveInfos(valid ? 0 : ErrorCode.Err_Invalid_Arg, begindex, ncount, StandInMcu.page(found, false, begindex, ncount));
		return 0;
	}

	@Implementation
	protected int nativedeleteLive(String liveId) {
		AVDLive.LiveInfo l = StandInMcu.mcu().lives.remove(liveId);
		if (null != l) l.status = AVDLive.LiveStatus.ls_removed;
		if (null != listener) listener.onDeleteLive(null == l ? ErrorCode.Err_Not_Found : 0, liveId);
		return 0;
	}
}
