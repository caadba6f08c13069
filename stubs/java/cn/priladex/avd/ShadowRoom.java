/*
 * Stands in for the AVD native library's Room: a handle per room id on the in-process MCU
 * (StandInMcu); join, leave, kick-out, status, data, app data, stats and options.
 */
package cn.priladex.avd;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(Room.class)
public class ShadowRoom {
	private static final String TAG = "ShadowRoom";

	@RealObject
	private Room real;

	@Resetter
	public static void reset() {
		StandInMcu.reset();
	}

	private StandInMcu.RoomState st() {
		return StandInMcu.of(real);
	}

	@Implementation
	protected static long nativeobtain(String roomId) {
		if (null == roomId || roomId.isEmpty()) return 0;
		return StandInMcu.put(StandInMcu.room(roomId));
	}

	@Implementation
	protected static void nativerelease(long nativeobj) {
		Object o = StandInMcu.get(nativeobj);
		if (o instanceof StandInMcu.RoomState) {
			StandInMcu.RoomState r = (StandInMcu.RoomState) o;
			if (r.joined) leave(r);
			r.roomL = null;
		}
		StandInMcu.free(nativeobj);
	}

	@Implementation
	protected static long nativeCreateListener(Room.Listener listener) {
		return StandInMcu.put(listener);
	}

	@Implementation
	protected static void nativeFreeListener(long listener) {
		StandInMcu.free(listener);
	}

	@Implementation
	protected int nativesetListener(long listener) {
		st().roomL = (Room.Listener) StandInMcu.get(listener);
		return 0;
	}

	private long handle() {
		return (Long) org.robolectric.util.ReflectionHelpers.getField(real, "nativeobj");
	}

	@Implementation
	protected long nativegetMUserManager() {
		return handle();
	}

	@Implementation
	protected long nativegetMAudio() {
		return handle();
	}

	@Implementation
	protected long nativegetMVideo() {
		return handle();
	}

	@Implementation
	protected long nativegetMScreen() {
		return handle();
	}

	@Implementation
	protected long nativegetMChat() {
		return handle();
	}

	@Implementation
	protected int nativejoin(User user, String password) {
		return join(st(), user, password);
	}

	@Implementation
	protected int nativejoinWithToken(User user, String password, String token) {
		if (null == token || token.isEmpty()) return ErrorCode.Err_No_Token;
		return join(st(), user, password);
	}

	/**
	 * Reports connecting, then connected and the join result, or connectFailed and the error: room
	 * unknown or closed, locked, wrong password (neither the room's nor the host's) or room full.
	 */
	static int join(StandInMcu.RoomState r, User user, String password) {
		if (!StandInMcu.engineWorking()) return ErrorCode.Err_Not_Initialized;
		if (r.joined) return ErrorCode.Err_User_DuplicateJoin;
		RoomInfo info = r.info();
		int err = 0;
		if (null == info || RoomInfo.RoomStatus.closed == r.status) {
			err = ErrorCode.Err_Room_None;
		} else if (RoomInfo.RoomStatus.locked == r.status) {
			err = ErrorCode.Err_Wrong_Status;
		} else if (!info.confPassword.isEmpty() && !info.confPassword.equals(password) && !info.hostPassword.equals(password)) {
			err = ErrorCode.Err_Auth_Failed;
		} else if (info.maxAttendee > 0 && r.users.size() >= info.maxAttendee) {
			err = ErrorCode.Err_Room_OutofUser;
		}
		Log.i(TAG, "join, room:" + r.id + ",user:" + user.getUserId() + ",result:" + err);
		Room.Listener l = r.roomL;
		if (null != l) l.onConnectionStatus(Room.ConnectionStatus.connecting);
		if (0 == err) {
			r.info = info;
			r.self = StandInMcu.copy(user);
			r.password = password;
			r.users.put(user.getUserId(), r.self);
			r.mics.put(user.getUserId(), Device.DeviceStatus.ready);
			r.joined = true;
		}
		if (null != l) {
			l.onConnectionStatus(0 == err ? Room.ConnectionStatus.connected : Room.ConnectionStatus.connectFailed);
			l.onJoinResult(err);
		}
		return 0;
	}

	/** This client leaves: its devices and subscriptions go, quietly; it keeps its previews. */
	static void leave(StandInMcu.RoomState r) {
		r.removeUser(r.self.getUserId(), false);
		r.subscribed.clear();
		r.joined = false;
	}

	@Implementation
	protected int nativeleave(int flag) {
		StandInMcu.RoomState r = st();
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		leave(r);
		return 0;
	}

	@Implementation
	protected int nativereJoin() {
		StandInMcu.RoomState r = st();
		if (null == r.self) return ErrorCode.Err_Wrong_Status;
		if (r.joined) leave(r);
		return join(r, r.self, r.password);
	}

	@Implementation
	protected int nativereConnect() {
		StandInMcu.RoomState r = st();
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		if (null != r.roomL) {
			r.roomL.onConnectionStatus(Room.ConnectionStatus.connecting);
			r.roomL.onConnectionStatus(Room.ConnectionStatus.connected);
		}
		return 0;
	}

	/** A kicked peer leaves (onUserLeaveNotify); kicking oneself gives onLeaveIndication. */
	@Implementation
	protected int nativekickoutUser(int reason, String userId) {
		StandInMcu.RoomState r = st();
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		if (!r.users.containsKey(userId)) return ErrorCode.Err_Not_Found;
		if (userId.equals(r.self.getUserId())) {
			leave(r);
			if (null != r.roomL) r.roomL.onLeaveIndication(reason, r.id);
		} else {
			r.removeUser(userId, true);
		}
		return 0;
	}

	@Implementation
	protected boolean nativeisWorking() {
		return st().joined;
	}

	@Implementation
	protected int nativeupdateRoomStatus(int status) {
		StandInMcu.RoomState r = st();
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		if (status < 0 || status >= RoomInfo.RoomStatus.values().length) return ErrorCode.Err_Invalid_Arg;
		r.status = RoomInfo.RoomStatus.values()[status];
		if (null != r.roomL) r.roomL.onRoomStatusNotify(r.status);
		return 0;
	}

	@Implementation
	protected RoomInfo.RoomStatus nativegetRoomStatus() {
		return st().status;
	}

	@Implementation
	protected String nativegetRoomId() {
		return st().id;
	}

	@Implementation
	protected String nativegetAppRoomId() {
		RoomInfo info = st().info();
		return null == info ? "" : info.getAppRoomId();
	}

	@Implementation
	protected String nativegetRoomName() {
		RoomInfo info = st().info();
		return null == info ? "" : info.getRoomName();
	}

	@Implementation
	protected String nativegetRoomTopic() {
		RoomInfo info = st().info();
		return null == info ? "" : info.getRoomTopic();
	}

	@Implementation
	protected RoomInfo nativegetRoomInfo() {
		return st().info();
	}

	private int checkData(StandInMcu.RoomState r, byte[] data, int len) {
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		if (null == data || len < 0 || len > data.length) return ErrorCode.Err_Invalid_Arg;
		return 0;
	}

	/** Goes to the other members; this client does not hear its own data. */
	@Implementation
	protected int nativesendPublicData(byte[] data, int len) {
		return checkData(st(), data, len);
	}

	@Implementation
	protected int nativesendPrivateData(byte[] data, int len, String dstMemberId) {
		StandInMcu.RoomState r = st();
		int err = checkData(r, data, len);
		return (0 == err && !r.users.containsKey(dstMemberId)) ? ErrorCode.Err_Not_Found : err;
	}

	@Implementation
	protected String nativegetAppData(String key) {
		String v = st().appData.get(key);
		return null == v ? "" : v;
	}

	@Implementation
	protected int nativeupdateAppData(String key, String value) {
		StandInMcu.RoomState r = st();
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		if (null == key) return ErrorCode.Err_Invalid_Arg;
		r.appData.put(key, value);
		if (null != r.roomL) r.roomL.onAppDataNotify(key, value);
		return 0;
	}

	@Implementation
	protected int nativeenableStats(boolean enable) {
		st().stats = enable;
		return 0;
	}

	/**
	 * No media flows, so the rates are 0; the remote end is the engine's server, over TCP when the
	 * engine prefers it. Null while stats are off or out of the room.
	 */
	@Implementation
	protected NetworkStats.RoomStats nativegetRoomStats() {
		StandInMcu.RoomState r = st();
		String transport = AVDEngine.instance().getOption(AVDEngine.Option.eo_data_channel_tcp_priority).equalsIgnoreCase("true") ? "tcp" : "udp";
		return (r.stats && r.joined) ? new NetworkStats.RoomStats(0, 0, 0, "127.0.0.1", ShadowAVDEngine.serverHost(), transport, 0, 0) : null;
	}

	/**
	 * Video stats of the member's first published device that had frames, in the codec the engine
	 * prefers (eo_video_codec_hw_priority: true H264, else VP8), else audio stats in the room's codec.
	 */
	@Implementation
	protected NetworkStats.MediaStats nativegetMediaStats(String fromId) {
		StandInMcu.RoomState r = st();
		if (!r.stats || !r.users.containsKey(fromId)) return null;
		for (StandInMcu.Dev d : r.devs.values()) {
			if (d.published && d.owner.equals(fromId) && 0 != d.width) {
				String codec = AVDEngine.instance().getOption(AVDEngine.Option.eo_video_codec_hw_priority).equalsIgnoreCase("true") ? "H264" : "VP8";
				return new NetworkStats.MediaStats(0, 0, 0, "video", codec, 0, 0, d.width, d.height, d.cap.getMaxFPS());
			}
		}
		String codec = r.options.get(Room.Option.ro_audio_option_codec.ordinal());
		return new NetworkStats.MediaStats(0, 0, 0, "audio", null == codec || codec.isEmpty() ? "opus" : codec, 0, 0, 0, 0, 0);
	}

	@Implementation
	protected int nativesetOption(int optionid, String svalue) {
		if (optionid < 0 || optionid >= Room.Option.values().length) return ErrorCode.Err_Invalid_Arg;
		st().options.put(optionid, svalue);
		return 0;
	}

	@Implementation
	protected String nativegetOption(int optionid) {
		String v = st().options.get(optionid);
		return null == v ? "" : v;
	}

	@Implementation
	protected String nativecreateFakeDeviceID(String prevID) {
		return fakeId(st(), prevID);
	}

	/** The self user's id, "_", then the given id ('_' turned to '-'); an id made here stays as it is. */
	static String fakeId(StandInMcu.RoomState r, String prevID) {
		String self = r.selfId() + "_";
		if (null == prevID) prevID = "";
		return prevID.startsWith(self) ? prevID : self + prevID.replace('_', '-');
	}
}
