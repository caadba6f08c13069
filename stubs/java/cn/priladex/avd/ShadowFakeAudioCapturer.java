/*
 * Stands in for the AVD native library's external audio capturer: once enabled it feeds the open
 * microphone of each joined room (StandInMcu); its PCM frames reach that room's mixer data
 * listener (silence while muted) and level monitor. AAC frames are taken but not decoded.
 */
package cn.priladex.avd;

import java.util.ArrayList;
import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FakeAudioCapturer.class)
public class ShadowFakeAudioCapturer {

	@Implementation
	protected long nativeCreateAudioCapturer() {
		return StandInMcu.put(this);
	}

	@Implementation
	protected void nativeFreeAudioCapturer(long handle) {
		StandInMcu.free(handle);
	}

	private static ArrayList<StandInMcu.RoomState> feeding() {
		ArrayList<StandInMcu.RoomState> l = new ArrayList<StandInMcu.RoomState>();
		for (StandInMcu.RoomState r : StandInMcu.mcu().rooms.values()) {
			if (StandInMcu.mcu().audioEnabled && r.joined
					&& Device.DeviceStatus.published.ordinal() <= r.mics.get(r.self.getUserId()).ordinal()) {
				l.add(r);
			}
		}
		return l;
	}

	@Implementation
	protected boolean nativeisRunning() {
		return !feeding().isEmpty();
	}

	@Implementation
	protected int nativeenable(boolean enable) {
		StandInMcu.mcu().audioEnabled = enable;
		return 0;
	}

	/** 16-bit PCM; the level is the frame's peak sample. */
	@Implementation
	protected int nativeinputCapturedFrame(long timestamp, int nSamplesPerSec, int nChannels, byte[] data, int size) {
		ArrayList<StandInMcu.RoomState> rooms = feeding();
		if (rooms.isEmpty()) return ErrorCode.Err_Wrong_Status;
		if (null == data || size < 0 || size > data.length || nSamplesPerSec <= 0 || nChannels <= 0) return ErrorCode.Err_Invalid_Arg;
		int peak = 0;
		for (int i = 0; i + 1 < size; i += 2) {
			peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
		}
		for (StandInMcu.RoomState r : rooms) {
			boolean muted = Device.DeviceStatus.muted == r.mics.get(r.self.getUserId());
			byte[] buf = new byte[size];
			if (!muted) System.arraycopy(data, 0, buf, 0, size);
			if (null != r.mixL) {
				if (r.audioRate != nSamplesPerSec || r.audioChannels != nChannels) {
					r.audioRate = nSamplesPerSec;
					r.audioChannels = nChannels;
					r.mixL.onAudioParam(nSamplesPerSec, nChannels);
				}
				r.mixL.onAudioData(timestamp, buf, size);
			}
			if (r.monitor && null != r.audioL) {
				int level = muted ? 0 : peak;
				HashMap<String, Integer> streams = new HashMap<String, Integer>();
				streams.put(r.self.getUserId(), level);
				r.audioL.onAudioLevelMonitorNotify(new MAudio.AudioInfo(streams, level, 0));
			}
		}
		return 0;
	}

	@Implementation
	protected int nativeinputAACFrame(long timestamp, int nSamplesPerSec, int nChannels, byte[] data, int size, int bitrate) {
		if (feeding().isEmpty()) return ErrorCode.Err_Wrong_Status;
		return (null == data || size < 0 || size > data.length) ? ErrorCode.Err_Invalid_Arg : 0;
	}
}
