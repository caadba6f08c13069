/*
 * Stands in for the AVD native library's recording manager: recordings of scheduled rooms kept by
 * id on the in-process MCU (StandInMcu), each call answered through the listener with the kept
 * info. No media is written, so the size stays 0.
 */
package cn.priladex.avd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AVDRecord.class)
public class ShadowAVDRecord {
	private AVDRecord.Listener listener;	// on the shadow: the Java singleton outlives the MCU state

	@Implementation
	protected static long nativegetAVDRecord() {
		return StandInMcu.put(AVDRecord.class);
	}

	@Implementation
	protected long nativeCreateListener(AVDRecord.Listener listener4native) {
		listener = listener4native;
		return StandInMcu.put(listener4native);
	}

	@Implementation
	protected void nativeFreeListener(long nativelistener) {
		listener = null;
		StandInMcu.free(nativelistener);
	}

	private static AVDRecord.RecordInfo copy(AVDRecord.RecordInfo i) {
		return null == i ? null : new AVDRecord.RecordInfo(i.fileType, i.audioType, i.videoType, i.status, (int) i.size,
				(int) i.duration, i.id, i.name, i.description, i.tags, i.userId, i.createTime, i.roomId, i.url);
	}

	private static boolean empty(String s) {
		return null == s || s.isEmpty();
	}

	/** Needs roomId (of a scheduled room), name and userId; the recording starts at once. */
	@Implementation
	protected int nativecreateUserRecord(AVDRecord.RecordInfo info) {
		if (!StandInMcu.engineWorking()) return ErrorCode.Err_Not_Initialized;
		if (empty(info.roomId) || empty(info.name) || empty(info.userId)) return ErrorCode.Err_Invalid_Arg;
		AVDRecord.RecordInfo kept = null;
		if (null != ShadowAVDEngine.getScheduledRoom(info.roomId)) {
			kept = new AVDRecord.RecordInfo(info.fileType, info.audioType, info.videoType, AVDRecord.RecordStatus.rs_recording, 0, 0,
					StandInMcu.newId("record"), info.name, info.description, info.tags, info.userId,
					StandInMcu.TIME.format(new Date()), info.roomId, info.url);
			StandInMcu.mcu().records.put(kept.id, kept);
		}
		if (null != listener) listener.onCreateUserRecord(null == kept ? ErrorCode.Err_Room_None : 0, null == kept ? info : copy(kept));
		return 0;
	}

	@Implementation
	protected int nativestopRecord(String recordId) {
		AVDRecord.RecordInfo r = StandInMcu.mcu().records.get(recordId);
		int err = null == r ? ErrorCode.Err_Not_Found : (AVDRecord.RecordStatus.rs_recording != r.status ? ErrorCode.Err_Wrong_Status : 0);
		if (0 == err) {
			r.status = AVDRecord.RecordStatus.rs_availble;
			r.duration = StandInMcu.since(r.createTime);
		}
		if (null != listener) listener.onStopRecord(err, recordId);
		return 0;
	}

	@Implementation
	protected int nativegetRecordInfo(String recordId) {
		AVDRecord.RecordInfo r = StandInMcu.mcu().records.get(recordId);
		if (null != listener) listener.onRecordInfo(null == r ? ErrorCode.Err_Not_Found : 0, copy(r));
		return 0;
	}

	@Implementation
	protected int nativefindRecordInfos(int begindex, int ncount, String filter) {
		List<AVDRecord.RecordInfo> found = new ArrayList<AVDRecord.RecordInfo>();
		boolean valid = null != StandInMcu.matches(filter, "", "", "");
		for (AVDRecord.RecordInfo r : StandInMcu.mcu().records.values()) {
			if (valid && StandInMcu.matches(filter, r.userId, r.roomId, r.status.name())) found.add(copy(r));
		}
		if (null != listener) listener.onRecordInfos(valid ? 0 : ErrorCode.Err_Invalid_Arg, begindex, ncount, StandInMcu.page(found, false, begindex, ncount));
		return 0;
	}

	@Implementation
	protected int nativedeleteRecord(String recordId) {
		AVDRecord.RecordInfo r = StandInMcu.mcu().records.remove(recordId);
		if (null != r) r.status = AVDRecord.RecordStatus.rs_removed;
		if (null != listener) listener.onDeleteRecord(null == r ? ErrorCode.Err_Not_Found : 0, recordId);
		return 0;
	}
}
