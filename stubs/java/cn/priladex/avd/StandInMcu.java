/*
 * Stands in for the AVD native library's MCU and media state, in-process, one MCU per app process:
 * native handles, rooms with their users, devices, subscriptions and renders, the fake capturers,
 * lives, recordings and roles. No media is produced; capturer frames are handed to the renders.
 * The peer* members stand in for other clients of the same MCU.
 */
package cn.priladex.avd;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.util.ReflectionHelpers;

public class StandInMcu {
	private static final String TAG = "StandInMcu";

	private static long nextHandle = 1;	// never reset: Java objects may keep old handles
	private static final Map<Long, Object> objs = new HashMap<Long, Object>();
	private static State state = new State();

	/** Everything the MCU keeps. */
	static class State {
		final Map<String, RoomState> rooms = new HashMap<String, RoomState>();
		final Map<String, AVDLive.LiveInfo> lives = new LinkedHashMap<String, AVDLive.LiveInfo>();
		final Map<String, AVDRecord.RecordInfo> records = new LinkedHashMap<String, AVDRecord.RecordInfo>();
		final Map<String, Integer> rolePrivileges = new HashMap<String, Integer>();
		final Map<String, String> userRoles = new HashMap<String, String>();
		final Map<String, Integer> userPrivileges = new HashMap<String, Integer>();
		final Map<Long, int[]> sizes = new HashMap<Long, int[]>();
		String defaultRole = "";
		boolean audioEnabled = false;
		int idSeq = 0;
	}

	/** The MCU's state; a new app process (each test's new application) starts with a new one. */
	static synchronized State mcu() {
		ShadowAVDEngine.checkApp();
		return state;
	}

	static synchronized void reset() {
		synchronized (objs) {
			objs.clear();
		}
		state = new State();
		// the Java side keeps its rooms in a static list; they hold handles of the state cleared here
		ReflectionHelpers.setStaticField(Room.class, "rooms", new LinkedList<Room>());
	}

	static long put(Object o) {
		mcu();
		synchronized (objs) {
			long h = nextHandle++;
			objs.put(h, o);
			return h;
		}
	}

	static Object get(long h) {
		mcu();
		synchronized (objs) {
			return objs.get(h);
		}
	}

	static void free(long h) {
		mcu();
		synchronized (objs) {
			objs.remove(h);
		}
	}

	static String newId(String prefix) {
		return prefix + (++mcu().idSeq);
	}

	static boolean engineWorking() {
		return AVDEngine.instance().isWorking();
	}

	/** The state of a Room object; an empty, unjoined state once the room is released. */
	static RoomState of(Room room) {
		Object o = get((Long) ReflectionHelpers.getField(room, "nativeobj"));
		return (o instanceof RoomState) ? (RoomState) o : new RoomState("");
	}

	static RoomState room(String roomId) {
		RoomState r = mcu().rooms.get(roomId);
		if (null == r) {
			r = new RoomState(roomId);
			mcu().rooms.put(roomId, r);
		}
		return r;
	}

	/** The user this process runs as: the one in a joined room, else the engine's user info. */
	static String selfId() {
		for (RoomState r : mcu().rooms.values()) {
			if (r.joined) return r.self.getUserId();
		}
		User u = ShadowAVDEngine.getSelfUser();
		return null == u ? "" : u.getUserId();
	}

	static User copy(User u) {
		return null == u ? null : new User(u.getUserId(), u.getUserName(), u.getStatus().getStatus(), u.getUserData());
	}

	/** A device: a local camera, a fake camera or screen fed by a capturer, or a peer's camera or screen. */
	static class Dev {
		String id, name, owner;
		boolean screen, published;
		long capturer;
		MVideo.CameraType type = MVideo.CameraType.unknow;
		MVideo.CameraCapability cap = new MVideo.CameraCapability(640, 360, 15);
		int width, height;	// of the last frame

		Dev(String id, String name, String owner) {
			this.id = id;
			this.name = name;
			this.owner = owner;
		}

		MVideo.Camera camera() {
			MVideo.Camera c = new MVideo.Camera(id, name, 0, "", status(), 0, 0);
			ReflectionHelpers.setField(c, "type", type);
			return c;
		}

		MScreen.ScreenWindow window() {
			return new MScreen.ScreenWindow(id, name, 0, "", status(), width, height);
		}

		Device.DeviceStatus status() {
			return published ? Device.DeviceStatus.published : Device.DeviceStatus.ready;
		}
	}

	/** One room: what the MCU keeps for it and what this process's client of it holds. */
	static class RoomState {
		final String id;
		RoomInfo info;
		RoomInfo.RoomStatus status = RoomInfo.RoomStatus.scheduled;
		Room.Listener roomL;
		MUserManager.Listener userL;
		MChat.Listener chatL;
		MAudio.Listener audioL;
		MAudio.MixerDataListener mixL;
		MVideo.Listener videoL;
		MScreen.Listener screenL;
		boolean joined, stats, speakerMuted, monitor;
		int audioRate, audioChannels;
		User self;
		String password;
		final Map<String, User> users = new LinkedHashMap<String, User>();
		final Map<String, Device.DeviceStatus> mics = new HashMap<String, Device.DeviceStatus>();
		final Map<String, String> appData = new HashMap<String, String>();
		final Map<Integer, String> options = new HashMap<Integer, String>();
		final List<MChat.Message> pubChat = new ArrayList<MChat.Message>();
		final Map<String, List<MChat.Message>> privChat = new HashMap<String, List<MChat.Message>>();
		MVideo.CameraType current;
		final Map<String, Dev> devs = new LinkedHashMap<String, Dev>();
		final Set<String> subscribed = new HashSet<String>();
		final Set<String> previewing = new HashSet<String>();
		final Map<Long, String> previews = new HashMap<Long, String>();
		final Map<Long, String> attached = new HashMap<Long, String>();
		long mixer;
		String mixMain;
		final Map<String, float[]> overlays = new HashMap<String, float[]>();
		int mixWidth, mixHeight;

		RoomState(String id) {
			this.id = id;
		}

		RoomInfo info() {
			return null != info ? info : ShadowAVDEngine.getScheduledRoom(id);
		}

		String selfId() {
			return joined ? self.getUserId() : StandInMcu.selfId();
		}

		boolean singleCamera() {
			return AVDEngine.instance().getOption(AVDEngine.Option.eo_camera_mode_frontback).equalsIgnoreCase("true");
		}

		MVideo.CameraType currentType() {
			if (null == current) {
				String def = options.get(Room.Option.ro_video_default_camera.ordinal());
				current = "back".equalsIgnoreCase(def) ? MVideo.CameraType.back : MVideo.CameraType.front;
			}
			return current;
		}

		String localId(MVideo.CameraType t) {
			return (null == t || MVideo.CameraType.unknow == t) ? null : selfId() + "_" + t.name();
		}

		/** The device of that id, local cameras made on first use; null if unknown. */
		Dev dev(String devId) {
			if (null == devId) return null;
			Dev d = devs.get(devId);
			for (MVideo.CameraType t : new MVideo.CameraType[]{MVideo.CameraType.front, MVideo.CameraType.back}) {
				if (null == d && devId.equals(localId(t))) {
					d = new Dev(devId, t.name() + " camera", selfId());
					d.type = t;
					devs.put(devId, d);
				}
			}
			return d;
		}

		boolean own(Dev d) {
			return d.owner.equals(selfId());
		}

		List<Dev> published(boolean screen) {
			List<Dev> l = new ArrayList<Dev>();
			for (Dev d : devs.values()) {
				if (d.published && d.screen == screen) l.add(d);
			}
			return l;
		}

		/** Publishes or unpublishes a device and tells this client's listeners. */
		void setPublished(Dev d, boolean on) {
			d.published = on;
			if (!on) {
				subscribed.remove(d.id);
				overlays.remove(d.id);
				if (d.id.equals(mixMain)) mixMain = null;
			}
			if (d.screen) {
				if (null != screenL) {
					screenL.onScreenStatusNotify(d.status(), d.id);
					if (on) screenL.onPublishScreenNotify(d.window());
					else screenL.onUnpublishScreenNotify(d.window());
				}
			} else if (null != videoL) {
				videoL.onCameraStatusNotify(d.status(), d.id);
				if (on) videoL.onPublishCameraNotify(d.camera());
				else videoL.onUnpublishCameraNotify(d.camera());
			}
			capturersChanged();
		}

		/** Takes a user out of the room with its devices and microphone. */
		void removeUser(String userId, boolean tell) {
			User u = users.remove(userId);
			mics.remove(userId);
			for (Iterator<Dev> it = devs.values().iterator(); it.hasNext(); ) {
				Dev d = it.next();
				if (d.owner.equals(userId)) {
					if (d.published) {
						if (tell) setPublished(d, false);
						else d.published = false;
					}
					subscribed.remove(d.id);
				}
			}
			if (tell && null != u && null != userL) userL.onUserLeaveNotify(copy(u));
			capturersChanged();
		}

		List<Long> renders(String devId) {
			List<Long> l = new ArrayList<Long>();
			Dev d = devs.get(devId);
			for (Map.Entry<Long, String> e : previews.entrySet()) {
				if (devId.equals(e.getValue())) l.add(e.getKey());
			}
			for (Map.Entry<Long, String> e : attached.entrySet()) {
				if (devId.equals(e.getValue()) && null != d && (own(d) || subscribed.contains(devId))) l.add(e.getKey());
			}
			if (0 != mixer && null != d && d.published) {
				List<Dev> pubs = published(false);
				if (devId.equals(mixMain) || (null == mixMain && !pubs.isEmpty() && pubs.get(0) == d)) l.add(mixer);
			}
			return l;
		}
	}

	/** A FakeVideoCapturer: its listener, whether it captures a screen and whether it runs. */
	static class Cap {
		FakeVideoCapturer.Listener listener;
		boolean screen, running;
	}

	/** Starts the capturers of devices previewed or published and of lives using their camera; stops the others. */
	static void capturersChanged() {
		List<Cap> caps = new ArrayList<Cap>();
		Set<Cap> used = new HashSet<Cap>();
		synchronized (objs) {
			for (Object o : objs.values()) {
				if (o instanceof Cap) caps.add((Cap) o);
			}
		}
		for (RoomState r : mcu().rooms.values()) {
			for (Dev d : r.devs.values()) {
				if (0 != d.capturer && (d.published || r.previewing.contains(d.id))) used.add((Cap) get(d.capturer));
			}
		}
		synchronized (ShadowLivecast.class) {
			for (ShadowLivecast.Live l : ShadowLivecast.lives.values()) {
				if (0 != l.videoSource && ShadowLivecast.cameraInUse(l)) used.add((Cap) get(l.videoSource));
			}
		}
		for (Cap c : caps) {
			boolean run = used.contains(c);
			if (run != c.running) {
				c.running = run;
				Log.i(TAG, "capturer " + (run ? "start" : "stop"));
				if (run) c.listener.onStart();
				else c.listener.onStop();
			}
		}
	}

	/**
	 * Turns one input frame (I420, YV12, NV21 or NV12) into an I420Frame, mirrored when asked, and
	 * hands it to every render previewing or showing a device of that capturer and to the render of
	 * each live using it as its video source.
	 */
	static int inputFrame(long capturer, long ts, int format, int w, int h, byte[] data, int size, int rotation, boolean flip) {
		Cap cap = (Cap) get(capturer);
		if (null == cap || !cap.running) return ErrorCode.Err_Wrong_Status;
		FakeVideoCapturer.FourccType ft = FakeVideoCapturer.FourccType.values()[format];
		int cw = w / 2, ch = h / 2;
		if (w <= 0 || h <= 0 || w % 2 != 0 || h % 2 != 0 || null == data || size > data.length || size < w * h + 2 * cw * ch || rotation % 90 != 0) return ErrorCode.Err_Invalid_Arg;
		ByteBuffer[] planes = {ByteBuffer.allocateDirect(w * h), ByteBuffer.allocateDirect(cw * ch), ByteBuffer.allocateDirect(cw * ch)};
		int u, v, step = 1;
		switch (ft) {
			case ft_I420: u = w * h; v = u + cw * ch; break;
			case ft_YV12: v = w * h; u = v + cw * ch; break;
			case ft_NV12: u = w * h; v = u + 1; step = 2; break;
			case ft_NV21: v = w * h; u = v + 1; step = 2; break;
			default: return ErrorCode.Err_Not_Implemented;
		}
		copyPlane(data, 0, 1, w, h, planes[0], flip);
		copyPlane(data, u, step, cw, ch, planes[1], flip);
		copyPlane(data, v, step, cw, ch, planes[2], flip);
		VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(ts, w, h, rotation, new int[]{w, cw, cw}, planes);
		for (RoomState r : new ArrayList<RoomState>(mcu().rooms.values())) {
			for (Dev d : r.devs.values()) {
				if (d.capturer != capturer) continue;
				d.width = w;
				d.height = h;
				for (long rh : r.renders(d.id)) render(rh, frame);
			}
		}
		synchronized (ShadowLivecast.class) {
			for (ShadowLivecast.Live l : ShadowLivecast.lives.values()) {
				if (l.videoSource == capturer && 0 != l.render && ShadowLivecast.cameraInUse(l)) render(l.render, frame);
			}
		}
		return 0;
	}

	static void resize(long handle, int width, int height) {
		VideoRenderer.Callbacks cb = ShadowVideoRenderer.callbacks(handle);
		if (null != cb) {
			mcu().sizes.put(handle, new int[]{width, height});
			cb.setSize(width, height);
		}
	}

	/** Hands a frame to a render, telling it the size first when that changed. */
	static void render(long handle, VideoRenderer.I420Frame frame) {
		int[] size = mcu().sizes.get(handle);
		if (null == size || size[0] != frame.width || size[1] != frame.height) resize(handle, frame.width, frame.height);
		VideoRenderer.Callbacks cb = ShadowVideoRenderer.callbacks(handle);
		if (null != cb) cb.renderFrame(frame);
	}

	private static void copyPlane(byte[] src, int off, int step, int w, int h, ByteBuffer dst, boolean flip) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				dst.put(src[off + (y * w + (flip ? w - 1 - x : x)) * step]);
			}
		}
		dst.rewind();
	}

	// ---------------------------------------------------------------- other clients of the MCU

	/** Another client joins the room as that user. */
	public static void peerJoin(String roomId, String userId, String userName) {
		RoomState r = room(roomId);
		User u = new User(userId, userName, "");
		r.users.put(userId, u);
		r.mics.put(userId, Device.DeviceStatus.ready);
		if (null != r.userL) r.userL.onUserJoinNotify(copy(u));
	}

	public static void peerLeave(String roomId, String userId) {
		room(roomId).removeUser(userId, true);
	}

	/** The peer publishes a camera or screen, fed by that capturer (0: none); returns its id. */
	public static String peerPublish(String roomId, String userId, boolean screen, FakeVideoCapturer capturer) {
		RoomState r = room(roomId);
		Dev d = new Dev(userId + "_" + newId(screen ? "screen" : "camera"), screen ? "screen" : "camera", userId);
		d.screen = screen;
		d.capturer = null == capturer ? 0 : capturer.getNativeobj();
		r.devs.put(d.id, d);
		r.setPublished(d, true);
		return d.id;
	}

	/** The peer sends a chat message, public when toId is null. */
	public static void peerSay(String roomId, String fromId, String toId, String text) {
		RoomState r = room(roomId);
		User u = r.users.get(fromId);
		MChat.Message m = new MChat.Message((int) (now() / 1000), fromId, null == u ? "" : u.getUserName(), text);
		if (null == toId) {
			r.pubChat.add(m);
			if (null != r.chatL) r.chatL.onPublicMessage(m);
		} else {
			chatWith(r, fromId).add(m);
			if (null != r.chatL) r.chatL.onPrivateMessage(m);
		}
	}

	/** The peer sends room data, public when toId is null. */
	public static void peerData(String roomId, String fromId, String toId, byte[] data) {
		RoomState r = room(roomId);
		if (null == r.roomL) return;
		if (null == toId) r.roomL.onPublicData(data, data.length, fromId);
		else r.roomL.onPrivateData(data, data.length, fromId);
	}

	static List<MChat.Message> chatWith(RoomState r, String userId) {
		List<MChat.Message> l = r.privChat.get(userId);
		if (null == l) {
			l = new ArrayList<MChat.Message>();
			r.privChat.put(userId, l);
		}
		return l;
	}

	static final java.text.SimpleDateFormat TIME = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * The real time in milliseconds, as new Date() reads it: in this instrumented package
	 * System.currentTimeMillis() is the test host's fake clock.
	 */
	static long now() {
		return new java.util.Date().getTime();
	}

	/** Seconds since a time made with TIME (from new Date()). */
	static int since(String time) {
		try {
			return (int) ((now() - TIME.parse(time).getTime()) / 1000);
		} catch (java.text.ParseException e) {
			return 0;
		}
	}

	/**
	 * Whether a live or recording matches a JSON filter on userId, roomId and status (other keys
	 * are not looked at; no filter matches all); null for a filter that is not JSON.
	 */
	static Boolean matches(String filter, String userId, String roomId, String status) {
		if (null == filter || filter.trim().isEmpty()) return true;
		try {
			org.json.JSONObject f = new org.json.JSONObject(filter);
			return f.optString("userId", userId).equals(userId) && f.optString("roomId", roomId).equals(roomId)
					&& f.optString("status", status).equals(status);
		} catch (org.json.JSONException e) {
			return null;
		}
	}

	/** A page of a list: from its start, or from its end when reverse. */
	static <T> List<T> page(List<T> all, boolean reverse, int begin, int count) {
		List<T> l = new ArrayList<T>();
		for (int i = Math.max(begin, 0); i < all.size() && l.size() < count; i++) {
			l.add(all.get(reverse ? all.size() - 1 - i : i));
		}
		return l;
	}
}
