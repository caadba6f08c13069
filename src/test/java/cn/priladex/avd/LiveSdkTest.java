package cn.priladex.avd;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the live jobs rest on: engine init arguments, the room directory, live statuses, frame copies. */
@RunWith(RobolectricTestRunner.class)
public class LiveSdkTest {
	private final List<String> heard = new ArrayList<>();

	private final AVDEngine.Listener engineListener = new AVDEngine.Listener() {
		public void onInitResult(int error) {
			heard.add("init " + error);
		}

		public void onUninitResult(int error) {
		}

		public void onGetRoomResult(int error, RoomInfo roomInfo) {
			heard.add("get " + error + (roomInfo == null ? "" : " " + roomInfo.getRoomId()));
		}

		public void onFindRoomsResult(int error, List<RoomInfo> lsri) {
			heard.add("find " + error + " " + lsri.size());
		}

		public void onScheduleRoomResult(int error, String roomId) {
			heard.add("schedule " + error + " " + roomId);
		}

		public void onCancelRoomResult(int error, String roomId) {
			heard.add("cancel " + error + " " + roomId);
		}
	};

	private List<String> heard() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> all = new ArrayList<>(heard);
		heard.clear();
		return all;
	}

	private void init() {
		assertEquals(0, AVDEngine.instance().init(RuntimeEnvironment.getApplication(), engineListener,
				"http://127.0.0.1:1", "YXBwa2V5MQ==", "c2VjcmV0MQ=="));
		AVDEngine.instance().setUserInfo(new User("7", "anchor", ""));
	}

	@Test
	public void initRefusesEmptyArgumentsWithAnErrorCode() {
		AVDEngine engine = AVDEngine.instance();
		assertEquals(ErrorCode.Err_Invalid_Arg, engine.init(RuntimeEnvironment.getApplication(), engineListener,
				"", "YXBwa2V5MQ==", "c2VjcmV0MQ=="));
		assertEquals(ErrorCode.Err_No_Token, engine.init(RuntimeEnvironment.getApplication(), engineListener,
				"http://127.0.0.1:1", ""));
		assertEquals(Arrays.asList("init " + ErrorCode.Err_Invalid_Arg, "init " + ErrorCode.Err_No_Token), heard());
		assertFalse(engine.isWorking());
		init();
		assertEquals(Arrays.asList("init 0"), heard());
		assertTrue(engine.isWorking());
		assertEquals("", engine.getOption(AVDEngine.Option.eo_video_codec_priority));
	}

	@Test
	public void scheduledRoomsAreFoundByIdAndAppIdUntilCancelled() {
		init();
		RoomInfo info = new RoomInfo();
		info.setAppRoomId("app1");
		info.setRoomName("Morning show");
		AVDEngine engine = AVDEngine.instance();
		engine.scheduleRoom(info);
		engine.getRoomByAppRoomId("app1");
		engine.findRooms("Morning");
		engine.cancelRoom("10001");
		engine.getRoomByRoomId("10001");
		engine.getRoomByAppRoomId("app1");
		assertEquals(Arrays.asList("init 0", "schedule 0 10001", "get 0 10001", "find 0 1", "cancel 0 10001",
				"get " + ErrorCode.Err_Room_None, "get " + ErrorCode.Err_Room_None), heard());
	}

	@Test
	public void aFailedPushAndOutOfOrderCallsLeaveTheLiveWhereItWas() {
		init();
		List<Object> results = new ArrayList<>();
		MainBroadcaster broadcaster = MainBroadcaster.obtain("r1");
		broadcaster.setListener(results::add);
		broadcaster.setListener2(results::add);
		VideoRenderer render = new VideoRenderer((VideoRenderer.Callbacks) null);
		assertEquals(0, broadcaster.publish("http://127.0.0.1:1/live/r1_7", render));
		assertEquals(ErrorCode.Err_Wrong_Status, broadcaster.hangup());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(Livecast.LivecastStatus.lc_connecting, ErrorCode.Err_Invalid_Arg,
				Livecast.LivecastStatus.lc_init), results);
		// a capturer as the video source runs while the live is on and feeds its render, for captureImage
		FakeVideoCapturer capturer = FakeVideoCapturer.Create(null, FakeVideoCapturer.FourccType.ft_I420, false);
		assertEquals(0, broadcaster.setVideoSource(capturer));
		assertEquals(0, broadcaster.publish("rtmp://127.0.0.1:1/live/r1_7", render));
		assertEquals(0, capturer.inputCapturedFrame(1, 4, 2, MediaTest.I420, 12, 0, false));
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "live.jpg");
		assertEquals(0, broadcaster.captureImage(image.getPath(), 90));
		assertTrue(image.length() > 0);
		assertEquals(0, broadcaster.unpublish());
		assertFalse(capturer.isRunning());

		LivecastViewer viewer = new LivecastViewer("r2") {
		};
		assertEquals(ErrorCode.Err_Wrong_Status, viewer.dialogue());
		assertEquals(0, viewer.watchRoom("rtmp://127.0.0.1:1/live/r2_7", render));
		assertEquals(ErrorCode.Err_Wrong_Status, viewer.watchRoom("rtmp://127.0.0.1:1/live/r2_7", render));
		assertEquals(Livecast.LivecastStatus.lc_livecast, viewer.getLiveStatus());
	}

	@Test
	public void copiesKeepPlaneOrderAcrossStridesAndFourccTypes() {
		// a 4x2 frame with padded strides: Y rows 1-4 and 5-8, U 10 11, V 20 21
		VideoRenderer.I420Frame padded = new VideoRenderer.I420Frame(0, 4, 2, 0, new int[] {6, 3, 3}, null);
		padded.yuvPlanes[0].put(new byte[] {1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0});
		padded.yuvPlanes[1].put(new byte[] {10, 11, 0});
		padded.yuvPlanes[2].put(new byte[] {20, 21, 0});
		VideoRenderer.I420Frame tight = new VideoRenderer.I420Frame(0, 4, 2, 0, new int[] {4, 2, 2}, null);
		tight.copyFrom(padded);

		byte[] y = {1, 2, 3, 4, 5, 6, 7, 8};
		byte[][] chroma = {{10, 11, 20, 21}, {20, 21, 10, 11}, {20, 10, 21, 11}, {10, 20, 11, 21}};
		FakeVideoCapturer.FourccType[] types = {FakeVideoCapturer.FourccType.ft_I420,
				FakeVideoCapturer.FourccType.ft_YV12, FakeVideoCapturer.FourccType.ft_NV21,
				FakeVideoCapturer.FourccType.ft_NV12};
		for (int i = 0; i < types.length; i++) {
			byte[] out = new byte[tight.dataLength()];
			assertTrue(tight.copyToArray(out, types[i].ordinal()));
			ByteBuffer expected = ByteBuffer.allocate(12).put(y).put(chroma[i]);
			assertArrayEquals(types[i].name(), expected.array(), out);
		}
		assertFalse(tight.copyToArray(new byte[12], FakeVideoCapturer.FourccType.ft_YUY2.ordinal()));
	}
}
