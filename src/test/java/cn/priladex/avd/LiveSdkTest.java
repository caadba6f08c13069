/*
 * Robolectric tests of AVDEngine through its listener, which records each callback as a short
 * string in heard. The tests cover init's argument checks, scheduling, finding and cancelling
 * rooms, and where logs are written. All but the first begin with init, which expects success and
 * sets user 7 as the user.
 */
package cn.priladex.avd;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the live jobs rest on: engine init arguments, the room directory, logs. */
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
			// An empty suffix marks a call with a null roomInfo, as the not-found lookups below
			// expect.
			heard.add("get " + error + (roomInfo == null ? "" : " " + roomInfo.getRoomId()));
		}

		public void onFindRoomsResult(int error, List<RoomInfo> rooms) {
			heard.add("find " + error + " " + rooms.size());
		}

		public void onScheduleRoomResult(int error, String roomId) {
			heard.add("schedule " + error + " " + roomId);
		}

		public void onCancelRoomResult(int error, String roomId) {
			heard.add("cancel " + error + " " + roomId);
		}
	};

	private List<String> heard() {
		// Idling first lets callbacks queued on the main looper arrive before the list is copied
		// and cleared.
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
		// An empty server address fails with Err_Invalid_Arg, and the four-argument form with an
		// empty token fails with Err_No_Token. Each failure also reaches onInitResult, and the
		// engine stays not working until a good init.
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
		// The scheduled room gets id 10001 and is found by its app room id and by the name
		// fragment Morning; after cancelRoom, both lookups report Err_Room_None.
		engine.scheduleRoom(info);
		engine.getRoomByAppRoomId("app1");
		engine.findRooms("Morning");
		engine.cancelRoom("10001");
		engine.getRoomByRoomId("10001");
		engine.getRoomByAppRoomId("app1");
		// init 0 is heard here too, because nothing drained the list after init.
		assertEquals(Arrays.asList("init 0", "schedule 0 10001", "get 0 10001", "find 0 1", "cancel 0 10001",
				"get " + ErrorCode.Err_Room_None, "get " + ErrorCode.Err_Room_None), heard());
	}

	@Test
	public void logsGoToTheFileSetWithTheSystemInfoAndARefusedSetKeepsIt() throws Exception {
		init();
		AVDEngine engine = AVDEngine.instance();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		assertEquals(0, engine.setLogParams(dir.getPath(), "avd.log"));
		// A missing directory returns Err_Not_Found and keeps the file set before, which is why
		// the later line still lands in avd.log.
		assertEquals(ErrorCode.Err_Not_Found, engine.setLogParams(new File(dir, "none").getPath(), "avd.log"));
		engine.log2SDK(AVDEngine.LoggingSeverity.LS_ERROR, "after");
		String log = new String(Files.readAllBytes(new File(dir, "avd.log").toPath()));
		// The file holds a systeminfo header and each logged line tagged with its severity name.
		assertTrue(log.contains("systeminfo: [") && log.contains("[LS_ERROR] after"));
	}
}
