/*
 * Tests login, the room list, logout and opening a room against the StandInServer that ServerJobs
 * starts, setting up other broadcasters straight on its web API. Login is tried with empty fields,
 * a wrong password, an error page that is not JSON, and a bare local HttpServer that records where
 * the password travels. The private helpers build rooms, read the first list row and tell a server
 * icon by its 32-pixel width, while Answer keeps whatever a RequestCallback receives.
 */
package cn.priladex.live;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.priladex.avd.AVDEngine;
import cn.priladex.im.ImManager;
import cn.priladex.live.activities.LoginActivity;
import cn.priladex.live.activities.MainActivity;
import cn.priladex.live.activities.ViewLiveActivity;
import cn.priladex.live.managers.RequestCallback;
import cn.priladex.live.managers.impl.CommonManagerImpl;
import cn.priladex.live.models.Room;
import cn.priladex.live.models.User;
import cn.priladex.live.utils.LiveSetting;
import cn.priladex.live.views.adapters.ListAdapter;
import cn.priladex.stubs.Start;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web jobs against the stand-in server, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest extends ServerJobs {
	@Test
	public void loginChecksFieldsAndPasswordThenOpensMain() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText name = login.findViewById(R.id.userName);
		EditText password = login.findViewById(R.id.password);
		// With both fields empty each must get an error and no request is made, shown by there
		// being no toast after a 300 ms wait.
		login.findViewById(R.id.login_button).performClick();
		assertNotNull(name.getError());
		assertNotNull(password.getError());
		Start.waitFor(300);
		assertNull(ShadowToast.getLatestToast());

		name.setText("anchor");
		// the whole password reaches the server, '#' and all
		password.setText("anchor123#");
		login.findViewById(R.id.login_button).performClick();
		Jobs.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(login.getString(R.string.login_exception), ShadowToast.getTextOfLatestToast());

		// an error page that is not JSON still ends the request
		ShadowToast.reset();
		// Appending /gone to the host sends login to a path whose answer is not JSON; the toast
		// only has to start with the login error text, since more may follow it.
		LiveSetting.getInstance().saveRestServerUrl(host + "/gone");
		LiveSetting.getInstance().saveCommit();
		password.setText("anchor123");
		login.findViewById(R.id.login_button).performClick();
		Jobs.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(login.getString(R.string.login_exception)));

		// the password goes in the request's body, not in its URL
		HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// seen keeps the request URI and body from the server's thread; the handler answers 404
		// with no body, so the login fails and the toast ends the wait.
		String[] seen = new String[2];
		api.createContext("/", exchange -> {
			seen[0] = exchange.getRequestURI().toString();
			seen[1] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		api.start();
		ShadowToast.reset();
		LiveSetting.getInstance().saveRestServerUrl(InetAddress.getLoopbackAddress().getHostAddress() + ":" + api.getAddress().getPort());
		LiveSetting.getInstance().saveCommit();
		login.findViewById(R.id.login_button).performClick();
		Jobs.waitUntil(() -> ShadowToast.getLatestToast() != null);
		// The server is stopped before the checks, so a failing assertion does not leave it bound;
		// each assertion prints what was seen.
		api.stop(0);
		assertFalse(seen[0], seen[0].contains("anchor123"));
		assertTrue(seen[1], seen[1].contains("password=anchor123"));

		// Back on the test host the login succeeds: IM signs in, name and password are saved in
		// LiveSetting, the engine gets user id 1 and starts working, and MainActivity opens.
		LiveSetting.getInstance().saveRestServerUrl(host);
		LiveSetting.getInstance().saveCommit();
		login.findViewById(R.id.login_button).performClick();
		Jobs.waitUntil(login::isFinishing);
		assertEquals(StatusCode.LOGINED, NIMClient.getStatus());
		assertEquals("anchor", LiveApplication.getApplication().getLoginUser().getName());
		assertEquals("anchor", LiveSetting.getInstance().getUserName());
		assertEquals("anchor123", LiveSetting.getInstance().getUserPassword());
		assertEquals("1", AVDEngine.instance().getUserInfo().getUserId());
		Jobs.waitUntil(() -> AVDEngine.instance().isWorking());
		assertFalse(Jobs.next(MainActivity.class).isFinishing());
	}

	@Test
	public void mainListsLivingRoomsWithIconsAndRefreshes() throws Exception {
		goLive("anchor", "anchor123", "Morning show");
		MainActivity main = loginAs("viewer", "viewer123");
		ListView list = main.findViewById(R.id.liveList);
		// Waits for the adapter and one row; the row must show title, owner and an rtmp URL on the
		// test host.
		Jobs.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 1);
		assertEquals("Morning show", text(list, R.id.roomName));
		assertEquals("anchor", text(list, R.id.owerName));
		assertTrue(text(list, R.id.rtmpUrl).startsWith("rtmp://" + host + "/live/"));
		ImageView icon = list.getChildAt(0).findViewById(R.id.owerSmallImage);
		Jobs.waitUntil(() -> isServerIcon(icon.getDrawable()));

		// After a second broadcaster goes live and the list is refreshed, the first row must be
		// the new room.
		goLive("viewer", "viewer123", "Evening show");
		main.findViewById(R.id.refresh).performClick();
		Jobs.waitUntil(() -> list.getChildCount() == 2);
		assertEquals("Evening show", text(list, R.id.roomName));

		// a row recycled for another room before its first icon arrives keeps the other room's icon
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Nothing is read from the slow socket until accept, so the first room's icon request
			// stays unanswered while the row is reused for the second room, whose icon arrives
			// from the server first.
			String slowHost = InetAddress.getLoopbackAddress().getHostAddress() + ":" + slow.getLocalPort();
			ListAdapter adapter = new ListAdapter(main, Arrays.asList(room(slowHost + "/late.png"), room(host + "/icon/1.png")));
			View row = adapter.getView(0, null, list);
			adapter.getView(1, row, list);
			ImageView rowIcon = row.findViewById(R.id.owerSmallImage);
			Jobs.waitUntil(() -> isServerIcon(rowIcon.getDrawable()));
			try (Socket socket = slow.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Reads the request headers up to the blank line before answering.
				while (!request.readLine().isEmpty()) {
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// The late answer is a 16x16 PNG; because isServerIcon needs width 32, the row
				// still passing it a second later shows the late icon was not applied.
				ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
				socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size() + "\r\n\r\n").getBytes());
				png.writeTo(socket.getOutputStream());
			}
			Start.waitFor(1000);
			assertTrue(isServerIcon(rowIcon.getDrawable()));
		}

		// two icons asked of one manager at once: each answer reaches its own caller
		CommonManagerImpl icons = new CommonManagerImpl();
		Answer<Bitmap> first = new Answer<>();
		Answer<Bitmap> second = new Answer<>();
		icons.getImageByUrl("http://" + host + "/icon/1.png").setCallback(first);
		icons.getImageByUrl("http://" + host + "/gone.png").setCallback(second);
		// gone.png must fail and reach onException as a Throwable, while the icon request gets a
		// Bitmap.
		Jobs.waitUntil(() -> first.value != null && second.value != null);
		assertTrue(first.value instanceof Bitmap);
		assertTrue(second.value instanceof Throwable);
	}

	@Test
	public void logoutReturnsToLoginAndASavedLoginStartsInMain() throws Exception {
		loginAs("anchor", "anchor123");
		// a later start: the saved login opens MainActivity directly and signs in to IM again
		ImManager.getInstance().init(RuntimeEnvironment.getApplication());
		// Init leaves IM logged out, so reaching LOGINED proves MainActivity signed in again from
		// the saved login.
		assertEquals(StatusCode.UNLOGIN, NIMClient.getStatus());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(main.isFinishing());
		Jobs.waitUntil(() -> NIMClient.getStatus() == StatusCode.LOGINED);

		// Logout must finish MainActivity at once, sign out of IM, clear the saved user's id to
		// empty and open LoginActivity.
		main.findViewById(R.id.logout).performClick();
		assertTrue(main.isFinishing());
		assertEquals(StatusCode.UNLOGIN, NIMClient.getStatus());
		assertEquals("", LiveApplication.getApplication().getLoginUser().getId());
		Jobs.next(LoginActivity.class);
	}

	@Test
	public void tappingARoomOpensItsLiveView() throws Exception {
		int roomId = goLive("anchor", "anchor123", "Morning show");
		MainActivity main = loginAs("viewer", "viewer123");
		// The click is made only after the engine works, since otherwise a wait toast is shown
		// instead.
		Jobs.waitUntil(() -> AVDEngine.instance().isWorking());
		ListView list = main.findViewById(R.id.liveList);
		Jobs.waitUntil(() -> list.getChildCount() == 1);
		list.getChildAt(0).performClick();
		Jobs.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewLiveActivity.class.getName(), intent.getComponent().getClassName());
		// The Room extra must carry the server's room id, the same id as text for the chat room,
		// and the MCU room r1000001.
		Room room = (Room) intent.getSerializableExtra("room");
		assertEquals(roomId, room.getId());
		assertEquals(String.valueOf(roomId), room.getChatRoomId());
		assertEquals("r1000001", room.getMcuRoomId());
	}

	@Test
	public void tappingARoomBeforeTheEngineWorksAsksToWait() throws Exception {
		goLive("anchor", "anchor123", "Morning show");
		// a saved login without engine keys: the engine is never started
		LiveApplication.getApplication().saveLoginUser("2", "viewer", "", "", "", "", 1, host, "", "", "");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.liveList);
		Jobs.waitUntil(() -> list.getChildCount() == 1);
		list.getChildAt(0).performClick();
		Jobs.waitUntil(() -> ShadowToast.getLatestToast() != null);
		// The click must show the fixed wait toast and start no activity.
		assertEquals("MCU服务器正在初始化,请稍等后再试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** Another broadcaster, straight on the web API: logs in, creates a room and makes it live. */
	private int goLive(String name, String password, String roomName) throws Exception {
		// Only spaces in the room name are escaped; $livename in the user's rtmp_addr is replaced
		// by the user name to form the live URL, hls_url is sent empty, and the server's room id
		// is returned.
		JSONObject user = web("/user/login/?name=" + name + "&password=" + password).getJSONObject("user");
		int id = web("/room/create/?name=" + roomName.replace(" ", "%20") + "&sid=" + user.getString("sid")
				+ "&customer_id=1").getJSONObject("room").getInt("id");
		String live = user.getString("rtmp_addr").replace("$livename", name);
		web("/room/updateliveurl/?id=" + id + "&rtmp_url=" + live + "&hls_url=");
		return id;
	}

	/** Keeps what a request answered. */
	private static class Answer<T> implements RequestCallback<T> {
		/**
		 * An Object, so one field holds a result, a failure code or an exception; it stays null
		 * until a callback runs, which is what the waits check.
		 */
		Object value;

		public void onSuccess(T param) {
			value = param;
		}

		public void onFailed(int code) {
			value = code;
		}

		public void onException(Throwable exception) {
			value = exception;
		}
	}

	/**
	 * A Room with only an owner icon URL, fed straight to ListAdapter.
	 */
	private static Room room(String icon) {
		Room room = new Room();
		room.setOwer(new User());
		room.getOwer().setIcon("http://" + icon);
		return room;
	}

	private static String text(ListView list, int id) {
		// Reads only the first row of the list.
		return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}

	private static boolean isServerIcon(Drawable drawable) {
		// A width of 32 marks the icons the test server serves; the late 16-pixel PNG fails this.
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 32;
	}
}
