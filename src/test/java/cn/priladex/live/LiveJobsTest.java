/*
 * Drives the live screens end to end under Robolectric against the StandInServer that ServerJobs
 * starts before each test. The flows covered are engine start from a saved login,
 * BeginLiveActivity creating or scheduling a room, LivingActivity publishing and leaving, and
 * ViewLiveActivity watching and switching into dialogue. Each test moves on by clicking views,
 * then polls with Jobs.waitUntil wherever a result comes back later. The private helpers take the
 * next started activity, log in on the API and read the server's JSON through the inherited web
 * method, so a test checks the server's record of a room as well as the screen.
 */
package cn.priladex.live;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.Livecast;
import cn.priladex.avd.LivecastViewer;
import cn.priladex.avd.MainBroadcaster;
import cn.priladex.avd.ShadowAVDEngine;
import cn.priladex.avd.VideoRenderer;
import cn.priladex.live.activities.BeginLiveActivity;
import cn.priladex.live.activities.LivingActivity;
import cn.priladex.live.activities.LoginActivity;
import cn.priladex.live.activities.MainActivity;
import cn.priladex.live.activities.ViewLiveActivity;
import cn.priladex.live.utils.LivecastPLViewer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live jobs: engine start, begin live, broadcast and watch, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest extends ServerJobs {
	/**
	 * Calls onCreate twice on one application. The first call has an http server URL, so the
	 * engine must start with user id 1. The second comes after uninit, so it starts from a stopped
	 * engine, and its server URL has no scheme or host; the engine must then stay down and a toast
	 * must join the init-failed text with the error code.
	 */
	@Test
	public void aStartWithASavedLoginInitsTheEngineAndShowsAFailedInit() {
		LiveApplication app = LiveApplication.getApplication();
		app.saveLoginUser("1", "anchor", "", "r1000001", "", "", 1, host, "http://" + host, "YXBwa2V5MQ==", "c2VjcmV0MQ==");
		app.onCreate();
		assertTrue(AVDEngine.instance().isWorking());
		assertEquals("1", AVDEngine.instance().getUserInfo().getUserId());

		AVDEngine.instance().uninit();
		app.saveLoginUser("1", "anchor", "", "r1000001", "", "", 1, host, "no server", "YXBwa2V5MQ==", "c2VjcmV0MQ==");
		app.onCreate();
		// Idling the main looper runs posted work, so the failure toast exists before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(AVDEngine.instance().isWorking());
		assertEquals(app.getString(R.string.avd_init_failed) + ErrorCode.Err_Invalid_Arg, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void beginLiveNeedsATitleAndOpensLivingForAUserWithAnMcuRoom() throws Exception {
		BeginLiveActivity begin = begin("anchor", "anchor123");
		// The title is still empty, so this click must only toast the required-field error; the
		// later check that the room id is 1 relies on it having created nothing.
		begin.findViewById(R.id.startLive).performClick();
		assertEquals(begin.getString(R.string.create_live_room_error_field_required), ShadowToast.getTextOfLatestToast());

		((EditText) begin.findViewById(R.id.liveTitle)).setText("Tea & cake");
		begin.findViewById(R.id.startLive).performClick();
		// Waiting for BeginLiveActivity to finish orders the server lookups after the room is
		// created.
		Jobs.waitUntil(begin::isFinishing);
		// the empty title sent nothing: this is the server's first room
		assertEquals(1, LiveApplication.getApplication().getLoginUser().getRoomId());
		// Reading the room back checks that the title, ampersand and all, reached the server
		// intact.
		assertEquals("Tea & cake", web("/room/get/?id=1").getJSONObject("room_info").getString("room_name"));
		Jobs.next(LivingActivity.class);
	}

	@Test
	public void beginLiveSchedulesAnMcuRoomForAUserWithout() throws Exception {
		BeginLiveActivity begin = begin("viewer", "viewer123");
		((EditText) begin.findViewById(R.id.liveTitle)).setText("Evening show");
		begin.findViewById(R.id.startLive).performClick();
		// Only peeks at the started intent, leaving it in place for Jobs.next to take.
		Jobs.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		String mcuRoomId = LiveApplication.getApplication().getLoginUser().getMcuRoomId();
		assertEquals("Evening show", ShadowAVDEngine.getScheduledRoom(mcuRoomId).getRoomName());
		// The server learns the new MCU room id separately, so the user's login answer is polled
		// until it carries that id.
		Jobs.waitUntil(() -> mcuRoomId.equals(login("viewer", "viewer123").optString("mcu_room_id")));
		LivingActivity living = Jobs.next(LivingActivity.class);
		assertEquals(mcuRoomId, ((TextView) living.findViewById(R.id.roomId)).getText().toString());
	}

	@Test
	public void livingPublishesShowsTheRoomAndLeaves() throws Exception {
		BeginLiveActivity begin = begin("anchor", "anchor123");
		((EditText) begin.findViewById(R.id.liveTitle)).setText("Morning show");
		begin.findViewById(R.id.startLive).performClick();
		Jobs.waitUntil(begin::isFinishing);
		ActivityController<LivingActivity> controller = open(LivingActivity.class);
		LivingActivity living = controller.get();
		// its chat receivers take broadcasts from the app alone
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// Receivers are matched by their enclosing class, so only those declared inside
			// LivingActivity are checked; the flag is masked out because other flag bits may be
			// set too.
			if (receiver.broadcastReceiver.getClass().getEnclosingClass() == LivingActivity.class) {
				assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
			}
		}
		assertEquals("r1000001", ((TextView) living.findViewById(R.id.roomId)).getText().toString());
		// The lc_livecast status shows publishing has started, and this reference is compared
		// again after destroy.
		MainBroadcaster broadcaster = MainBroadcaster.obtain("r1000001");
		assertEquals(Livecast.LivecastStatus.lc_livecast, broadcaster.getLiveStatus());
		// Polled because the room only appears in the customer's query some time after
		// LivingActivity opens.
		Jobs.waitUntil(() -> web("/room/query/?customer_id=1&size=10").optJSONArray("rooms").length() == 1);
		assertEquals("rtmp://" + host + "/live/r1000001_1",
				web("/room/query/?customer_id=1&size=10").getJSONArray("rooms").getJSONObject(0).getString("rtmp_url"));
		// A fresh MainActivity must list exactly this one live room.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Jobs.waitUntil(() -> ((ListView) main.findViewById(R.id.liveList)).getChildCount() == 1);

		// One click on videoSwitch must change the first published video's description to back.
		living.findViewById(R.id.videoSwitch).performClick();
		assertEquals("back", broadcaster.getPublishedVideos().get(0).getDescription());

		// a co-host of the room asks for a dialogue; the broadcaster hangs up
		LivecastViewer coHost = new LivecastViewer("r1000001") {
		};
		// The co-host is an anonymous LivecastViewer with an empty listener, watching the room's
		// rtmp URL with a renderer that has no callbacks.
		coHost.setListener(status -> {
		});
		coHost.watchRoom("rtmp://" + host + "/live/r1000001_1", new VideoRenderer((VideoRenderer.Callbacks) null));
		View cancel = living.findViewById(R.id.canceLianmai);
		// A 0 result means the dialogue request was taken; the broadcaster's cancel view then
		// appears, and clicking it must hide it and end the co-host's dialogue.
		assertEquals(0, coHost.dialogue());
		Jobs.waitUntil(() -> cancel.getVisibility() == View.VISIBLE);
		cancel.performClick();
		Jobs.waitUntil(() -> cancel.getVisibility() == View.GONE);
		assertFalse(coHost.isDialogue());

		// qrcodeView is read by reflection.
		View qrcode = ReflectionHelpers.getField(living, "qrcodeView");
		WebView page = qrcode.findViewById(R.id.webview_qrcode);
		// The loaded page URL carries the player URL in its src parameter, and that URL carries
		// the HLS URL in its own src; it is the rtmp path over http with an .m3u8 suffix.
		assertEquals("http://" + host + "/live/r1000001_1.m3u8", qrcodeHls(page));
		Jobs.waitUntil(() -> page.getVisibility() == View.VISIBLE);
		living.findViewById(R.id.lqrcode_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Leaving must take the room out of the customer's query before the activity is destroyed.
		living.findViewById(R.id.exitLiving).performClick();
		Jobs.waitUntil(living::isFinishing);
		assertEquals(0, web("/room/query/?customer_id=1&size=10").getJSONArray("rooms").length());
		controller.pause().stop().destroy();
		// After destroy, obtain for the same room id must give a new broadcaster, not the one
		// LivingActivity used.
		assertNotSame(broadcaster, MainBroadcaster.obtain("r1000001"));
	}

	@Test
	public void viewLiveWatchesTalksAsCoHostAndCloses() throws Exception {
		JSONObject anchor = login("anchor", "anchor123");
		String id = web("/room/create/?name=Morning%20show&sid=" + anchor.getString("sid") + "&customer_id=1")
				.getJSONObject("room").getString("id");
		String rtmp = "rtmp://" + host + "/live/r1000001_1";
		// hls_url is sent empty; the viewer's player must later have this rtmp URL as its data
		// source.
		web("/room/updateliveurl/?id=" + id + "&rtmp_url=" + rtmp + "&hls_url=");
		MainActivity main = loginAs("viewer", "viewer123");
		ListView list = main.findViewById(R.id.liveList);
		Jobs.waitUntil(() -> list.getChildCount() == 1);
		list.getChildAt(0).performClick();
		// Peeking leaves the intent for open to take.
		Jobs.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		ActivityController<ViewLiveActivity> controller = open(ViewLiveActivity.class);
		ViewLiveActivity view = controller.get();
		assertEquals("anchor", ((TextView) view.findViewById(R.id.owerName)).getText().toString());
		ImageView icon = view.findViewById(R.id.owerSmallImage);
		// The owner icon is set later; the wait ends once a bitmap drawable is shown.
		Jobs.waitUntil(() -> icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

		LivecastPLViewer viewer = LivecastPLViewer.obtain("r1000001");
		// mMediaPlayer and its dataSource are read by reflection once the loading view is gone.
		Jobs.waitUntil(() -> view.findViewById(R.id.LoadingView).getVisibility() == View.GONE);
		Object player = ReflectionHelpers.getField(viewer, "mMediaPlayer");
		assertEquals(rtmp, ReflectionHelpers.getField(player, "dataSource"));

		// Clicking lianmai must put the viewer in dialogue: the media player is dropped and
		// gl_view, canceLianmai and videoSwitch become visible once the looper is idled.
		view.findViewById(R.id.lianmai).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(viewer.isDialogue());
		assertNull(ReflectionHelpers.getField(viewer, "mMediaPlayer"));
		assertEquals(View.VISIBLE, view.findViewById(R.id.gl_view).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.canceLianmai).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.videoSwitch).getVisibility());

		// Cancelling must restore playback: SurfaceView and lianmai show again and a media player
		// exists once more.
		view.findViewById(R.id.canceLianmai).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(viewer.isDialogue());
		assertEquals(View.VISIBLE, view.findViewById(R.id.SurfaceView).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.lianmai).getVisibility());
		assertNotNull(ReflectionHelpers.getField(viewer, "mMediaPlayer"));

		// A back key down alone must finish the activity; after destroy, obtain must give a new
		// viewer for the room.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(view.isFinishing());
		controller.pause().stop().destroy();
		assertNotSame(viewer, LivecastPLViewer.obtain("r1000001"));
	}

	/** Logs in through LoginActivity and opens BeginLiveActivity from MainActivity. */
	private BeginLiveActivity begin(String name, String password) throws Exception {
		loginAs(name, password).findViewById(R.id.beginLive).performClick();
		return Jobs.next(BeginLiveActivity.class);
	}

	/** The activity the app started last, with its controller. */
	private static <T extends android.app.Activity> ActivityController<T> open(Class<T> activityClass) {
		// getNextStartedActivity removes the intent, so each started activity is opened once, and
		// the class name check fails the test if another activity came first.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, intent).setup();
	}

	/** The HLS url that the QR page's player link carries. */
	private static String qrcodeHls(WebView page) {
		// The shadow WebView records the last URL it was asked to load.
		Uri qrcode = Uri.parse(shadowOf(page).getLastLoadedUrl());
		return Uri.parse(qrcode.getQueryParameter("src")).getQueryParameter("src");
	}

	private JSONObject login(String name, String password) {
		// Returns the user object of the server's login answer, or null when there is none; name
		// and password go into the query unescaped.
		return web("/user/login/?name=" + name + "&password=" + password).optJSONObject("user");
	}
}
