/*
 * Stands in for the AVD native library's room video on the in-process MCU (StandInMcu): the local
 * front and back cameras (one at a time in front/back mode), fake cameras fed by a
 * FakeVideoCapturer, preview, publish, switch, subscribe, renders, mixer settings and remote
 * commands. Only capturer frames reach renders; the local cameras give none.
 */
package cn.priladex.avd;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MVideo.class)
public class ShadowMVideo {
	private static final int[][] CAPS = {{320, 180}, {352, 288}, {640, 360}, {640, 480}, {1280, 720}};
	private static final int MAX_FPS = 30;

	@RealObject
	private MVideo real;

	private StandInMcu.RoomState st() {
		return StandInMcu.of(real.getRoom());
	}

	@Implementation
	protected long nativeCreateListener(MVideo.Listener listener) {
		st().videoL = listener;
		return StandInMcu.put(listener);
	}

	@Implementation
	protected void nativeFreeListener(long obj_listener) {
		if (st().videoL == StandInMcu.get(obj_listener)) st().videoL = null;
		StandInMcu.free(obj_listener);
	}

	private static MVideo.CameraType type(StandInMcu.RoomState r, int type) {
		MVideo.CameraType t = MVideo.CameraType.values()[type];
		return MVideo.CameraType.unknow == t ? r.currentType() : t;
	}

	/** This client's device of that id, or null. */
	private static StandInMcu.Dev own(StandInMcu.RoomState r, String id) {
		StandInMcu.Dev d = r.dev(id);
		return (null != d && r.own(d)) ? d : null;
	}

	private static int preview(StandInMcu.RoomState r, StandInMcu.Dev d, long render) {
		if (null == d) return ErrorCode.Err_Not_Found;
		if (MVideo.CameraType.unknow != d.type) r.current = d.type;
		r.previewing.add(d.id);
		if (0 != render) r.previews.put(render, d.id);
		StandInMcu.capturersChanged();
		return 0;
	}

	@Implementation
	protected int nativepreviewLocalCamera1(int type, long render) {
		StandInMcu.RoomState r = st();
		return preview(r, r.dev(r.localId(type(r, type))), render);
	}

	@Implementation
	protected int nativepreviewLocalCamera2(String cameraId, long render) {
		StandInMcu.RoomState r = st();
		return preview(r, own(r, cameraId), render);
	}

	/** The fake device takes the id Room.createFakeDeviceID gives for it. */
	private static StandInMcu.Dev fake(StandInMcu.RoomState r, MVideo.Camera device, long capturer) {
		Object cap = StandInMcu.get(capturer);
		if (!(cap instanceof StandInMcu.Cap)) return null;
		String id = ShadowRoom.fakeId(r, device.getId());
		StandInMcu.Dev d = r.devs.get(id);
		if (null == d) {
			d = new StandInMcu.Dev(id, device.getName(), r.selfId());
			r.devs.put(id, d);
		}
		d.capturer = capturer;
		d.screen = ((StandInMcu.Cap) cap).screen;
		return d;
	}

	@Implementation
	protected int nativepreviewLocalCamera3(MVideo.Camera fakeDevice, long capturer, long render) {
		StandInMcu.RoomState r = st();
		StandInMcu.Dev d = fake(r, fakeDevice, capturer);
		return null == d ? ErrorCode.Err_Invalid_Arg : preview(r, d, render);
	}

	private static int unpreview(StandInMcu.RoomState r, String id) {
		if (!r.previewing.remove(id)) return ErrorCode.Err_Wrong_Status;
		r.previews.values().removeAll(java.util.Collections.singleton(id));
		StandInMcu.capturersChanged();
		return 0;
	}

	@Implementation
	protected int nativeunpreviewLocalCamera1() {
		StandInMcu.RoomState r = st();
		return unpreview(r, r.localId(r.currentType()));
	}

	@Implementation
	protected int nativeunpreviewLocalCamera2(String cameraId) {
		return unpreview(st(), cameraId);
	}

	/** The local camera that is published, or null. */
	private static StandInMcu.Dev publishedLocal(StandInMcu.RoomState r) {
		for (MVideo.CameraType t : new MVideo.CameraType[]{MVideo.CameraType.front, MVideo.CameraType.back}) {
			StandInMcu.Dev d = r.devs.get(r.localId(t));
			if (null != d && d.published) return d;
		}
		return null;
	}

	/** Reports onPublishLocalResult, then the camera's (or screen's) status and publish notices. */
	private static int publish(StandInMcu.RoomState r, StandInMcu.Dev d) {
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		if (null == d) return ErrorCode.Err_Not_Found;
		if (d.published || (MVideo.CameraType.unknow != d.type && r.singleCamera() && null != publishedLocal(r))) {
			return ErrorCode.Err_Duplicate_Publish;
		}
		if (MVideo.CameraType.unknow != d.type) r.current = d.type;
		if (null != r.videoL) r.videoL.onPublishLocalResult(0, d.id);
		r.setPublished(d, true);
		return 0;
	}

	private static int unpublish(StandInMcu.RoomState r, StandInMcu.Dev d) {
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		if (null == d) return ErrorCode.Err_Not_Found;
		if (!d.published) return ErrorCode.Err_Wrong_Status;
		if (null != r.videoL) r.videoL.onUnpublishLocalResult(0, d.id);
		r.setPublished(d, false);
		return 0;
	}

	@Implementation
	protected int nativepublishLocalCamera1(int type) {
		StandInMcu.RoomState r = st();
		return publish(r, r.dev(r.localId(type(r, type))));
	}

	@Implementation
	protected int nativepublishLocalCamera2(MVideo.Camera device) {
		StandInMcu.RoomState r = st();
		return publish(r, own(r, device.getId()));
	}

	@Implementation
	protected int nativepublishLocalCamera3(MVideo.Camera fakeDevice, long capturer) {
		StandInMcu.RoomState r = st();
		StandInMcu.Dev d = fake(r, fakeDevice, capturer);
		return null == d ? ErrorCode.Err_Invalid_Arg : publish(r, d);
	}

	@Implementation
	protected int nativeunpublishLocalCamera1() {
		StandInMcu.RoomState r = st();
		return unpublish(r, r.singleCamera() ? publishedLocal(r) : r.dev(r.localId(r.currentType())));
	}

	@Implementation
	protected int nativeunpublishLocalCamera2(String videoId) {
		StandInMcu.RoomState r = st();
		return unpublish(r, own(r, videoId));
	}

	/**
	 * In front/back mode the one local camera turns: a published or previewed camera goes on as the
	 * other one, under the other id, without notices.
	 */
	@Implementation
	protected int nativeswitchToLocalCamera1(int type) {
		StandInMcu.RoomState r = st();
		MVideo.CameraType t = MVideo.CameraType.values()[type];
		if (MVideo.CameraType.unknow == t) return ErrorCode.Err_Invalid_Arg;
		String from = r.localId(r.currentType()), to = r.localId(t);
		r.current = t;
		if (r.singleCamera() && !from.equals(to)) {
			StandInMcu.Dev od = r.dev(from), nd = r.dev(to);
			nd.published = od.published;
			od.published = false;
			if (r.previewing.remove(from)) r.previewing.add(to);
			for (java.util.Map.Entry<Long, String> e : r.previews.entrySet()) {
				if (from.equals(e.getValue())) e.setValue(to);
			}
		}
		return 0;
	}

	@Implementation
	protected int nativeswitchLocalCamera2(String previousDevId, String nextDevId) {
		StandInMcu.RoomState r = st();
		StandInMcu.Dev d = own(r, nextDevId);
		if (null == d || MVideo.CameraType.unknow == d.type) return ErrorCode.Err_Not_Found;
		if (!r.localId(r.currentType()).equals(previousDevId)) return ErrorCode.Err_Invalid_Arg;
		return nativeswitchToLocalCamera1(d.type.ordinal());
	}

	@Implementation
	protected int nativeupdateCameraData(String entityId, int level, String description) {
		StandInMcu.RoomState r = st();
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		if (null != r.videoL) r.videoL.onCameraDataNotify(level, description, entityId);
		return 0;
	}

	/** Subscribes to a published camera (screen) and reports the result to the video (screen) listener. */
	static int subscribe(StandInMcu.RoomState r, String id, boolean screen, boolean on) {
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		StandInMcu.Dev d = r.devs.get(id);
		if (on ? (null == d || !d.published || d.screen != screen) : !r.subscribed.contains(id)) return ErrorCode.Err_Not_Found;
		if (on) r.subscribed.add(id);
		else r.subscribed.remove(id);
		if (screen && null != r.screenL) {
			if (on) r.screenL.onSubscribeResult(0, id);
			else r.screenL.onUnsubscribeResult(0, id);
		} else if (!screen && null != r.videoL) {
			if (on) r.videoL.onSubscribeResult(0, id);
			else r.videoL.onUnsubscribeResult(0, id);
		}
		return 0;
	}

	@Implementation
	protected int nativesubscribe(String videoID) {
		return subscribe(st(), videoID, false, true);
	}

	@Implementation
	protected int nativeunsubscribe(String videoID) {
		return subscribe(st(), videoID, false, false);
	}

	private static List<MVideo.Camera> cameras(StandInMcu.RoomState r, boolean subscribed, String owner) {
		List<MVideo.Camera> l = new ArrayList<MVideo.Camera>();
		for (StandInMcu.Dev d : r.published(false)) {
			if ((!subscribed || r.subscribed.contains(d.id)) && (null == owner || owner.equals(d.owner))) l.add(d.camera());
		}
		return l;
	}

	@Implementation
	protected List<MVideo.Camera> nativegetPublishedCameras() {
		return cameras(st(), false, null);
	}

	@Implementation
	protected boolean nativeisCameraPublished(String deviceId) {
		StandInMcu.Dev d = st().devs.get(deviceId);
		return null != d && d.published && !d.screen;
	}

	@Implementation
	protected List<MVideo.Camera> nativegetSubscribedCameras() {
		return cameras(st(), true, null);
	}

	@Implementation
	protected boolean nativeisCameraSubscribed(String deviceId) {
		StandInMcu.RoomState r = st();
		return r.subscribed.contains(deviceId) && nativeisCameraPublished(deviceId);
	}

	@Implementation
	protected List<MVideo.Camera> nativegetLocalCameras() {
		StandInMcu.RoomState r = st();
		List<MVideo.Camera> l = new ArrayList<MVideo.Camera>();
		l.add(r.dev(r.localId(MVideo.CameraType.front)).camera());
		l.add(r.dev(r.localId(MVideo.CameraType.back)).camera());
		return l;
	}

	@Implementation
	protected MVideo.Camera nativegetCamera(String deviceId) {
		StandInMcu.Dev d = st().dev(deviceId);
		return (null == d || d.screen) ? null : d.camera();
	}

	@Implementation
	protected MVideo.CameraType nativegetCurrentCameraType() {
		return st().currentType();
	}

	@Implementation
	protected String nativegetLocalCameraIdByType(int type) {
		return st().localId(MVideo.CameraType.values()[type]);
	}

	/** What a local camera can capture; nothing for other devices. */
	@Implementation
	protected List<MVideo.CameraCapability> nativegetCameraCapability(String deviceId) {
		StandInMcu.Dev d = own(st(), deviceId);
		List<MVideo.CameraCapability> l = new ArrayList<MVideo.CameraCapability>();
		for (int i = 0; null != d && MVideo.CameraType.unknow != d.type && i < CAPS.length; i++) {
			l.add(new MVideo.CameraCapability(CAPS[i][0], CAPS[i][1], MAX_FPS));
		}
		return l;
	}

	@Implementation
	protected int nativesetCaptureCapability(String deviceId, MVideo.CameraCapability cap) {
		StandInMcu.Dev d = own(st(), deviceId);
		if (null == d || MVideo.CameraType.unknow == d.type) return ErrorCode.Err_Not_Found;
		if (null == cap) return ErrorCode.Err_Invalid_Arg;
		for (int[] c : CAPS) {
			if (c[0] == cap.getWidth() && c[1] == cap.getHeight() && 0 < cap.getMaxFPS() && cap.getMaxFPS() <= MAX_FPS) {
				d.cap = new MVideo.CameraCapability(c[0], c[1], cap.getMaxFPS());
				return 0;
			}
		}
		return ErrorCode.Err_Video_NotSupportResolution;
	}

	@Implementation
	protected MVideo.CameraCapability nativegetRealCaptureCapability() {
		StandInMcu.RoomState r = st();
		MVideo.CameraCapability c = r.dev(r.localId(r.currentType())).cap;
		return new MVideo.CameraCapability(c.getWidth(), c.getHeight(), c.getMaxFPS());
	}

	/** Own cameras publish as by publishLocalCamera; a peer's camera does as asked. */
	@Implementation
	protected int nativeremotecmdPublishCamera(MVideo.Camera camera) {
		StandInMcu.RoomState r = st();
		StandInMcu.Dev d = r.dev(camera.getId());
		if (null == d || !r.joined || r.own(d)) return publish(r, d);
		if (d.published) return ErrorCode.Err_Duplicate_Publish;
		r.setPublished(d, true);
		return 0;
	}

	@Implementation
	protected int nativeremotecmdUnpublishCamera(String deviceId) {
		StandInMcu.RoomState r = st();
		StandInMcu.Dev d = r.dev(deviceId);
		if (null == d || !r.joined || r.own(d)) return unpublish(r, d);
		if (!d.published) return ErrorCode.Err_Wrong_Status;
		r.setPublished(d, false);
		return 0;
	}

	/** Frames reach the render while the device is this client's own or subscribed. */
	@Implementation
	protected int nativeattachRender(String videoId, long render) {
		StandInMcu.RoomState r = st();
		if (0 == render) return ErrorCode.Err_Invalid_Arg;
		if (null == r.dev(videoId)) return ErrorCode.Err_Not_Found;
		r.attached.put(render, videoId);
		return 0;
	}

	@Implementation
	protected int nativedetachRender2(long render) {
		return null == st().attached.remove(render) ? ErrorCode.Err_Not_Found : 0;
	}

	@Implementation
	protected List<MVideo.Camera> nativegetRemoteCameras(String userId) {
		return cameras(st(), false, userId);
	}

	/** The mixer render gets the frames of the main video (unset: the first published camera), unmixed. */
	@Implementation
	protected int nativesetVideoMixerListener(long render) {
		StandInMcu.RoomState r = st();
		r.mixer = render;
		if (0 != render && 0 != r.mixWidth) StandInMcu.resize(render, r.mixWidth, r.mixHeight);
		return 0;
	}

	@Implementation
	protected int nativesetMixerMainVideo(String mainvideoId) {
		StandInMcu.RoomState r = st();
		StandInMcu.Dev d = r.devs.get(mainvideoId);
		if (null == d || !d.published) return ErrorCode.Err_Not_Found;
		r.mixMain = mainvideoId;
		return 0;
	}

	@Implementation
	protected int nativesetMixerVideoSize(int width, int height, String bgImaggeId) {
		StandInMcu.RoomState r = st();
		if (width <= 0 || height <= 0) return ErrorCode.Err_Invalid_Arg;
		r.mixWidth = width;
		r.mixHeight = height;
		return nativesetVideoMixerListener(r.mixer);
	}

	/** Keeps an overlay of a published video: add needs a new one, update a kept one. */
	private int overlay(String videoId, boolean add, boolean rel, int layer, float x, float y, float w, float h) {
		StandInMcu.RoomState r = st();
		StandInMcu.Dev d = r.devs.get(videoId);
		if (null == d || !d.published || (!add && !r.overlays.containsKey(videoId))) return ErrorCode.Err_Not_Found;
		if (add && r.overlays.containsKey(videoId)) return ErrorCode.Err_Duplicate_Publish;
		if (x < 0 || y < 0 || w <= 0 || h <= 0 || (rel && (x + w > 1 || y + h > 1))) return ErrorCode.Err_Invalid_Arg;
		r.overlays.put(videoId, new float[]{layer, x, y, w, h});
		return 0;
	}

	@Implementation
	protected int nativeaddMixerOverlayVideo(String videoId, int layerIndex, float x, float y, float w, float h) {
		return overlay(videoId, true, true, layerIndex, x, y, w, h);
	}

	@Implementation
	protected int nativeaddMixerOverlayVideoPixel(String videoId, int layerIndex, int x, int y, int w, int h) {
		return overlay(videoId, true, false, layerIndex, x, y, w, h);
	}

	@Implementation
	protected int nativeupdateMixerOverlayVideo(String videoId, int layerIndex, float x, float y, float w, float h) {
		return overlay(videoId, false, true, layerIndex, x, y, w, h);
	}

	@Implementation
	protected int nativeupdateMixerOverlayVideoPixel(String videoId, int layerIndex, int x, int y, int w, int h) {
		return overlay(videoId, false, false, layerIndex, x, y, w, h);
	}

	@Implementation
	protected int nativeremoveMixerOverlayVideo(String videoId) {
		return null == st().overlays.remove(videoId) ? ErrorCode.Err_Not_Found : 0;
	}

	@Implementation
	protected int nativeclearMixerVideos() {
		StandInMcu.RoomState r = st();
		r.overlays.clear();
		r.mixMain = null;
		return 0;
	}

	@Implementation
	protected int nativesetVideoBitrate(String videoId, int start, int max) {
		StandInMcu.Dev d = own(st(), videoId);
		if (null == d || !d.published) return ErrorCode.Err_Not_Found;
		return (start <= 0 || max < start) ? ErrorCode.Err_Invalid_Arg : 0;
	}
}
