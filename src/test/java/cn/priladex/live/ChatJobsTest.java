/*
 * Drives the live app's chat screens through Robolectric while Peer acts as the other client by
 * calling the server's web and IM endpoints directly; loginAs, web, get and server come from
 * ServerJobs. Every asynchronous result is awaited with Jobs.waitUntil, which pumps the main
 * looper. members() reads the member lists the app broadcasts, chat() reads the chat history list
 * on screen, and send() types and sends through the chat views.
 */
package cn.priladex.live;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.priladex.avd.AVDEngine;
import cn.priladex.im.ChatMessage;
import cn.priladex.im.ImManager;
import cn.priladex.im.callback.ImCallbackImpl;
import cn.priladex.live.activities.BeginLiveActivity;
import cn.priladex.live.activities.LivingActivity;
import cn.priladex.live.activities.MainActivity;
import cn.priladex.live.activities.ViewLiveActivity;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat jobs. The app is one instance; the other instance in the same room is played by
 * {@link Peer}, a client speaking the stand-in server's web and IM protocol directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends ServerJobs {
	/**
	 * Several tests wait for this toast, which the app shows once it has joined the chat room.
	 */
	private static final String JOINED = "加入聊天室成功";
	@Test
	public void broadcasterJoinsFetchesMembersAndChats() throws Exception {
		loginAs("anchor", "anchor123").findViewById(R.id.beginLive).performClick();
		BeginLiveActivity begin = Jobs.next(BeginLiveActivity.class);
		((EditText) begin.findViewById(R.id.liveTitle)).setText("Morning show");
		begin.findViewById(R.id.startLive).performClick();
		// The begin screen finishes once the live is set up, and only then is LivingActivity the
		// next started activity.
		Jobs.waitUntil(begin::isFinishing);
		LivingActivity living = Jobs.next(LivingActivity.class);
		Jobs.waitUntil(() -> ShadowToast.showedToast(JOINED));
		// The anchor's account appearing in the broadcast member list shows that the member fetch
		// worked.
		Jobs.waitUntil(() -> members().contains("acc_anchor"));

		// The chat room id is read from the app's own state so the peer can enter the same room.
		String room = LiveApplication.getApplication().getLoginChatRoomId();
		Peer viewer = new Peer("viewer", "viewer123");
		viewer.im("enter", "room=" + room);
		viewer.im("send", "room=" + room + "&text=hello");
		Jobs.waitUntil(() -> chat(living).contains("viewer : hello"));

		send(living, "welcome");
		// The peer's line comes first, then the app's own message, which is shown locally as
		// "anchor : welcome".
		assertEquals(Arrays.asList("viewer : hello", "anchor : welcome"), chat(living));
		// The viewer's first queued event is the anchor's reply, with nick and text as separate
		// fields.
		JSONObject msg = viewer.im("events", "").getJSONArray("events").getJSONObject(0);
		assertEquals("anchor", msg.getString("nick"));
		assertEquals("welcome", msg.getString("text"));
	}

	@Test
	public void viewerJoinsFetchesMembersAndChats() throws Exception {
		Peer anchor = new Peer("anchor", "anchor123");
		// The anchor is the peer here, so the app only watches; goLive returns the room id.
		String room = anchor.goLive();
		ViewLiveActivity view = watch();
		Jobs.waitUntil(() -> ShadowToast.showedToast(JOINED));
		Jobs.waitUntil(() -> members().containsAll(Arrays.asList("acc_anchor", "acc_viewer")));

		send(view, "hi");
		// The viewer's own message appears once in its history.
		assertEquals(Arrays.asList("viewer : hi"), chat(view));
		JSONObject msg = anchor.im("events", "").getJSONArray("events").getJSONObject(0);
		assertEquals("viewer : hi", msg.getString("nick") + " : " + msg.getString("text"));
		// The peer's reply must also reach the viewer's screen.
		anchor.im("send", "room=" + room + "&text=thanks");
		Jobs.waitUntil(() -> chat(view).contains("anchor : thanks"));
	}

	@Test
	public void stoppingTheRoomClosesTheViewer() throws Exception {
		Peer anchor = new Peer("anchor", "anchor123");
		String room = anchor.goLive();
		ViewLiveActivity view = watch();
		Jobs.waitUntil(() -> ShadowToast.showedToast(JOINED));
		// Stopping the room on the web side has to close the viewer screen by itself.
		web("/room/stop/?id=" + room);
		Jobs.waitUntil(view::isFinishing);
	}

	@Test
	public void imManagerCallsReachTheirCallbacks() throws Exception {
		Peer anchor = new Peer("anchor", "anchor123");
		String room = anchor.goLive();
		loginAs("viewer", "viewer123");
		final List<Object> infos = new ArrayList<>();
		// The private callback field is swapped for one that only records chat room info results.
		// It is restored in the finally block because ImManager is a process singleton.
		Field field = ImManager.class.getDeclaredField("imCallback");
		field.setAccessible(true);
		Object callback = field.get(ImManager.getInstance());
		field.set(ImManager.getInstance(), new ImCallbackImpl() {
			@Override
			public void OnChatRoomInfo(int code, ChatRoomInfo info) {
				// Each result is recorded as "name/creator/onlineCount" on code 0, and as the bare
				// code otherwise.
				infos.add(code == 0 ? info.getName() + "/" + info.getCreator() + "/" + info.getOnlineUserCount() : code);
			}
		});
		try {
			ImManager.getInstance().GetChatRoomInfo(room);
			// A room id that does not exist is expected to give code 404.
			ImManager.getInstance().GetChatRoomInfo("999");
			// The server records this point-to-point message as "acc_viewer:lianma_request" under
			// the anchor's account.
			ImManager.getInstance().SendLianmaiMessage("acc_anchor");
			// This waits for both info results and the point-to-point text, because they arrive
			// independently.
			Jobs.waitUntil(() -> infos.size() == 2 && !server.p2pTexts("acc_anchor").isEmpty());
		} finally {
			field.set(ImManager.getInstance(), callback);
		}
		assertEquals(Arrays.asList("Morning show/acc_anchor/1", 404), infos);
		assertEquals(Arrays.asList("acc_viewer:lianma_request"), server.p2pTexts("acc_anchor"));
	}

	@Test
	public void enteringAChatRoomBeforeSigningInFails() throws Exception {
		String room = new Peer("anchor", "anchor123").goLive();
		// No app login happened in this test, so the join fails and the only signal is the error
		// toast.
		ImManager.getInstance().setImCallbackActivity(null);
		ImManager.getInstance().JoinChatRoom(room);
		Jobs.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("加入聊天室,IM主连接状态异常", ShadowToast.getTextOfLatestToast());
	}

	/** Logs in as the viewer and opens the one living room from MainActivity's list. */
	private ViewLiveActivity watch() throws Exception {
		MainActivity main = loginAs("viewer", "viewer123");
		// The list is read only after the engine is working.
		Jobs.waitUntil(() -> AVDEngine.instance().isWorking());
		ListView list = main.findViewById(R.id.liveList);
		// Exactly one row is expected: the room the peer made live.
		Jobs.waitUntil(() -> list.getChildCount() == 1);
		list.getChildAt(0).performClick();
		// The click starts the activity asynchronously, so this waits before Jobs.next takes the
		// intent.
		Jobs.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		return Jobs.next(ViewLiveActivity.class);
	}

	private static void send(Activity screen, String text) {
		// The chat button is clicked first to open the input before the editor is used.
		screen.findViewById(R.id.chat).performClick();
		EditText editor = screen.findViewById(R.id.text_editor);
		editor.setText(text);
		screen.findViewById(R.id.send_button).performClick();
		// An emptied editor shows the send went through.
		assertEquals("", editor.getText().toString());
	}

	private static List<String> chat(Activity screen) {
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.chatting_history_lv)).getAdapter();
		List<String> lines = new ArrayList<>();
		// The adapter is null before any message, which gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			lines.add(((ChatMessage) adapter.getItem(i)).getContent());
		}
		return lines;
	}

	/** The accounts in the last online member list the app broadcast. */
	private static List<String> members() {
		List<String> accounts = new ArrayList<>();
		// Every matching broadcast clears the list first, so only the last member list counts.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("cn.priladex.live.chatRoomMembers.broadcast".equals(intent.getAction())) {
				accounts.clear();
				for (Object member : (Object[]) intent.getSerializableExtra("chat_room_user_list")) {
					accounts.add(((ChatRoomMember) member).getAccount());
				}
			}
		}
		return accounts;
	}

	/** The other app instance's user, signed in to the web API and the IM service. */
	private class Peer {
		final JSONObject user;
		/**
		 * This is the IM session id, used by every im() call.
		 */
		final String sid;

		Peer(String name, String password) throws Exception {
			user = web("/user/login/?name=" + name + "&password=" + password).getJSONObject("user");
			// The IM login uses the accid and the "tocken" field exactly as the web login returns
			// them.
			sid = get("/im/login?accid=" + user.getString("accid") + "&token=" + user.getString("tocken"))
					.getString("sid");
		}

		/** Creates a room, makes it live and enters its chat room; returns its id. */
		String goLive() throws Exception {
			// The room is created with the web session's sid; the name is already URL-encoded.
			String id = web("/room/create/?name=Morning%20show&sid=" + user.getString("sid") + "&customer_id=1")
					.getJSONObject("room").getString("id");
			// The user's rtmp template has its $livename replaced by the room id; the hls url is
			// left empty.
			web("/room/updateliveurl/?id=" + id + "&rtmp_url=" + user.getString("rtmp_addr").replace("$livename", id)
					+ "&hls_url=");
			im("enter", "room=" + id);
			return id;
		}

		JSONObject im(String op, String query) throws Exception {
			// Only the sid is encoded here; callers must encode their own query values.
			JSONObject json = get("/im/" + op + "?sid=" + URLEncoder.encode(sid, "UTF-8") + "&" + query);
			// Every IM call must answer with code 200, so a failed peer step fails the test at
			// once.
			assertEquals(200, json.getInt("code"));
			return json;
		}
	}
}
