/*
 * Stands in for the AVD native library's room audio on the in-process MCU (StandInMcu): the
 * microphone's open, close and mute with their results and status notifications, speaker mute,
 * remote microphone commands, level monitoring and the mixer data listener.
 */
package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MAudio.class)
public class ShadowMAudio {
	@RealObject
	private MAudio real;

	private StandInMcu.RoomState st() {
		return StandInMcu.of(real.getRoom());
	}

	@Implementation
	protected long nativeCreateListener(MAudio.Listener listener) {
		st().audioL = listener;
		return StandInMcu.put(listener);
	}

	@Implementation
	protected void nativeFreeListener(long listener) {
		StandInMcu.RoomState r = st();
		if (r.audioL == StandInMcu.get(listener)) {
			r.audioL = null;
			r.mixL = null;
		}
		StandInMcu.free(listener);
	}

	/** Sets a user's microphone status and tells the listener; errors when it is already so. */
	private static int setMic(StandInMcu.RoomState r, String userId, Device.DeviceStatus from, Device.DeviceStatus to) {
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		Device.DeviceStatus s = r.mics.get(userId);
		if (null == s) return ErrorCode.Err_Not_Found;
		boolean open = Device.DeviceStatus.published.ordinal() <= s.ordinal();
		if (null == from ? open == (Device.DeviceStatus.published == to) : s != from) return ErrorCode.Err_Wrong_Status;
		r.mics.put(userId, to);
		boolean self = userId.equals(r.self.getUserId());
		if (null != r.audioL) {
			if (self && null == from) {
				if (Device.DeviceStatus.published == to) r.audioL.onOpenMicrophoneResult(0);
				else r.audioL.onCloseMicrophoneResult(0);
			}
			r.audioL.onMicrophoneStatusNotify(to, userId);
		}
		return 0;
	}

	@Implementation
	protected int nativeopenMicrophone() {
		StandInMcu.RoomState r = st();
		return r.joined ? setMic(r, r.self.getUserId(), null, Device.DeviceStatus.published) : ErrorCode.Err_Wrong_Status;
	}

	@Implementation
	protected int nativecloseMicrophone() {
		StandInMcu.RoomState r = st();
		return r.joined ? setMic(r, r.self.getUserId(), null, Device.DeviceStatus.ready) : ErrorCode.Err_Wrong_Status;
	}

	@Implementation
	protected Device.DeviceStatus nativegetMicrophoneStatus() {
		StandInMcu.RoomState r = st();
		return r.joined ? r.mics.get(r.self.getUserId()) : Device.DeviceStatus.ready;
	}

	@Implementation
	protected int nativemuteMicrophone() {
		StandInMcu.RoomState r = st();
		return r.joined ? setMic(r, r.self.getUserId(), Device.DeviceStatus.published, Device.DeviceStatus.muted) : ErrorCode.Err_Wrong_Status;
	}

	@Implementation
	protected int nativeunmuteMicrophone() {
		StandInMcu.RoomState r = st();
		return r.joined ? setMic(r, r.self.getUserId(), Device.DeviceStatus.muted, Device.DeviceStatus.published) : ErrorCode.Err_Wrong_Status;
	}

	@Implementation
	protected boolean nativeismuteMicrophone() {
		return Device.DeviceStatus.muted == nativegetMicrophoneStatus();
	}

	@Implementation
	protected int nativemuteSpeaker() {
		st().speakerMuted = true;
		return 0;
	}

	@Implementation
	protected int nativeunmuteSpeaker() {
		st().speakerMuted = false;
		return 0;
	}

	@Implementation
	protected boolean nativeismuteSpeaker() {
		return st().speakerMuted;
	}

	/** init for a user not in the room. */
	@Implementation
	protected Device.DeviceStatus nativegetRemoteMicrophoneStatus(String userId) {
		Device.DeviceStatus s = st().mics.get(userId);
		return null == s ? Device.DeviceStatus.init : s;
	}

	@Implementation
	protected int nativeremotecmdOpenMicrophone(String userId) {
		return setMic(st(), userId, null, Device.DeviceStatus.published);
	}

	@Implementation
	protected int nativeremotecmdCloseMicrophone(String userId) {
		return setMic(st(), userId, null, Device.DeviceStatus.ready);
	}

	/** While on, each audio frame fed in gives an onAudioLevelMonitorNotify. */
	@Implementation
	protected int nativemonitorAudioLevel() {
		st().monitor = true;
		return 0;
	}

	@Implementation
	protected boolean nativeismonitorAudioLevel() {
		return st().monitor;
	}

	@Implementation
	protected int nativeunmonitorAudioLevel() {
		st().monitor = false;
		return 0;
	}

	@Implementation
	protected int nativesetMixerDataListener(long listener) {
		StandInMcu.RoomState r = st();
		r.mixL = (MAudio.MixerDataListener) StandInMcu.get(listener);
		r.audioRate = 0;
		return 0;
	}
}
