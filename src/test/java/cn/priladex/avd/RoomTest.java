/*
 * Runs rooms, room users and room chat against StandInMcu and checks every listener callback as
 * text, so each test compares whole ordered sequences. ear turns any listener interface into a
 * proxy that appends one line per call to the static heard list. heard() first runs the main
 * looper so posted callbacks arrive, then hands back and clears what was collected. joined starts
 * the engine, schedules a room, reads the room id from the callbacks and joins as u1, so almost
 * every test starts from a working room with an empty list.
 */
package cn.priladex.avd;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Room sessions, room users and room chat, run through the SDK's public calls. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
	/**
	 * Static so that ServiceTest, which imports these helpers, fills the same list; setUp and
	 * joined both empty it before use.
	 */
	static final List<String> heard = new ArrayList<String>();

	/** A listener of that interface that notes each call it gets in heard, as "method arg,arg". */
	static <T> T ear(Class<T> type) {
		// The proxy implements only the given interface and is defined in that interface's class
		// loader.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
			if (Object.class == m.getDeclaringClass()) {
				// Object methods are answered here and never recorded: equals is identity,
				// hashCode is always 0 and toString gives "ear". This keeps a listener usable as a
				// map key or in a log without adding noise to heard.
				return "equals".equals(m.getName()) ? proxy == args[0] : "hashCode".equals(m.getName()) ? 0 : "ear";
			}
			StringBuilder s = new StringBuilder(m.getName());
			// A null args array means a call with no arguments, which is recorded as the bare
			// method name.
			for (int i = 0; null != args && i < args.length; i++) {
				Object a = args[i];
				// The first argument follows a space and the rest follow commas. Users and devices
				// print their ids, chat messages print sender name and text, byte arrays are
				// decoded with the platform charset and anything else uses String.valueOf, so null
				// prints "null"; for example onPublicData("hello" bytes, 5, "u2") becomes
				// "onPublicData hello,5,u2".
				s.append(0 == i ? " " : ",").append(a instanceof User ? ((User) a).getUserId()
						: a instanceof Device ? ((Device) a).getId()
						: a instanceof MChat.Message ? ((MChat.Message) a).getFromName() + ":" + ((MChat.Message) a).getMessage()
						: a instanceof byte[] ? new String((byte[]) a) : String.valueOf(a));
			}
			heard.add(s.toString());
			// Returning null only fits void listener methods; a method with a primitive return
			// type would fail when null is unboxed.
			return null;
		}));
	}

	/** What was heard since the last call. */
	static List<String> heard() {
		// Robolectric's main looper runs posted work only when idled, so without this any callback
		// posted to the main thread would be missing from the list.
		shadowOf(Looper.getMainLooper()).idle();
		// The list is copied before it is cleared, so the caller's copy keeps its entries.
		List<String> l = new ArrayList<String>(heard);
		heard.clear();
		return l;
	}

	/** The engine working, a room scheduled with that password and u1 ("Ann") in it as host. */
	static Room joined(String password) {
		heard.clear();
		// The engine listener is also an ear, so the results of init and scheduleRoom land in
		// heard.
		AVDEngine.instance().init(RuntimeEnvironment.getApplication(), ear(AVDEngine.Listener.class), "http://localhost:1", "app", "key");
		// The getters checked in the first test show where these arguments end up: app room id,
		// room name, topic, host password, and then the conference password passed in.
		AVDEngine.instance().scheduleRoom(new RoomInfo("", "app-7", "Talk", "news", "u1", "u1", "hostpw", password, 0, 60,
				RoomInfo.RoomMode_mcu, 0, 3, 0, 0));
		// This expects init to produce exactly one callback before the schedule result. A line of
		// the form "method code,roomId" splits on spaces and commas into [method, code, roomId],
		// so index 2 is the room id.
		String roomId = heard().get(1).split("[ ,]")[2];
		Room room = Room.obtain(roomId);
		room.setListener(ear(Room.Listener.class));
		// A join returns 0 on success; its connection and join results then come through the room
		// listener.
		assertEquals(0, room.join(new User("u1", "Ann", ""), password, null));
		// This also drains heard, so the caller starts with an empty list.
		assertEquals(Arrays.asList("onConnectionStatus connecting", "onConnectionStatus connected", "onJoinResult 0"), heard());
		return room;
	}

	@Before
	public void setUp() {
		// heard is static, so entries left by an earlier test in either class would otherwise leak
		// into this one.
		heard.clear();
	}

	@Test
	public void roomSessionKeepsItsInfoStatusDataStatsAndOptions() {
		Room room = joined("pw");
		assertTrue(room.isWorking());
		assertEquals("Talk", room.getRoomName());
		assertEquals("news", room.getRoomTopic());
		assertEquals("app-7", room.getAppRoomId());
		assertEquals("pw", room.getRoomInfo().getConfPassword());
		assertEquals("hostpw", room.getRoomInfo().getHostPassword());

		// Status and app-data updates return 0 and are echoed back as notifications, which the
		// next heard() check expects first and in this order.
		assertEquals(0, room.updateRoomStatus(RoomInfo.RoomStatus.locked));
		assertEquals(0, room.updateAppData("topic", "sports"));
		StandInMcu.peerJoin(room.getRoomId(), "u2", "Bob");
		// A null target makes the data public and "u1" makes it private; the callbacks carry the
		// byte length (5 for "hello", 4 for "psst") and the sender's id.
		StandInMcu.peerData(room.getRoomId(), "u2", null, "hello".getBytes());
		StandInMcu.peerData(room.getRoomId(), "u2", "u1", "psst".getBytes());
		assertEquals(Arrays.asList("onRoomStatusNotify locked", "onAppDataNotify topic,sports",
				"onPublicData hello,5,u2", "onPrivateData psst,4,u2"), heard());
		assertEquals(RoomInfo.RoomStatus.locked, room.getRoomStatus());
		assertEquals("sports", room.getAppData("topic"));
		assertEquals(0, room.sendPrivateData("hi".getBytes(), 2, "u2"));

		// No stats are available until enableStats(true) is called.
		assertEquals(null, room.getRoomStats());
		room.enableStats(true);
		// The transport reported on the next line is tcp only because of this engine option.
		AVDEngine.instance().setOption(AVDEngine.Option.eo_data_channel_tcp_priority, "true");
		assertEquals("tcp localhost", room.getRoomStats().getTransport_type() + " " + room.getRoomStats().getremote_address());
		room.setOption(Room.Option.ro_audio_option_codec, "isac");
		// The codec set through the room option shows up in the peer's media stats.
		assertEquals("audio isac", room.getMediaStats("u2").getMedia_type() + " " + room.getMediaStats("u2").getCodec_name());
		assertEquals(0, room.setOption(Room.Option.ro_room_rejoin_times, "3"));
		// getOption returns the value as the string that was set.
		assertEquals("3", room.getOption(Room.Option.ro_room_rejoin_times));

		room.leave(0);
		assertFalse(room.isWorking());
	}

	@Test
	public void kickingOutAPeerOrOneselfIsHeard() {
		Room room = joined("pw");
		MUserManager users = MUserManager.getUserManager(room);
		users.setListener(ear(MUserManager.Listener.class));
		StandInMcu.peerJoin(room.getRoomId(), "u2", "Bob");
		assertEquals(0, room.kickoutUser(7, "u2"));
		assertEquals(0, room.kickoutUser(8, "u1"));
		// Kicking out a peer is reported to the user manager. Kicking out oneself with reason 8
		// gives onLeaveIndication with that reason and the room id, and it also ends the session.
		assertEquals(Arrays.asList("onUserJoinNotify u2", "onUserLeaveNotify u2", "onLeaveIndication 8," + room.getRoomId()), heard());
		assertFalse(room.isWorking());
	}

	@Test
	public void usersOfTheRoomWithTheSelfUserItsUpdatesAndTheHost() {
		Room room = joined("pw");
		MUserManager users = MUserManager.getUserManager(room);
		users.setListener(ear(MUserManager.Listener.class));
		StandInMcu.peerJoin(room.getRoomId(), "u2", "Bob");
		StandInMcu.peerJoin(room.getRoomId(), "u3", "Cid");
		// The count includes the self user: u1 plus two peers makes 3.
		assertEquals(3, users.getParticipantsCount());
		// Participants are paged by start index and count in join order, with the self user at
		// index 0, so (1, 1) gives u2.
		assertEquals("u2", users.getParticipants(1, 1).get(0).getUserId());
		// Starting at index 2 of 3 users leaves only u3, even though 5 were asked for.
		assertEquals(1, users.getParticipants(2, 5).size());
		assertEquals("Bob", users.getUser("u2").getUserName());
		assertTrue(users.hasUser("u3"));
		assertEquals("u1", users.getHost().getUserId());
		assertEquals("Ann", users.getSelfUser().getUserName());
		// Device ids of the form "userId_front" map to their owner. u11_front shows that the owner
		// is matched by the whole id, not by the "u1" prefix.
		assertEquals("Ann", users.getOwnerName("u1_front"));
		assertTrue(users.isSelfDevice("u1_front"));
		assertFalse(users.isSelfDevice("u11_front"));

		assertEquals(0, users.updateSelfUserData("away"));
		// The status value combines the camera flag with an info part of 5; on the read-back,
		// getInfo() gives 5 while hasCamera() stays true.
		assertEquals(0, users.updateSelfUserStatus(User.UserStatus.camera_has | 5));
		User bob = users.getUser("u2");
		bob.setUserName("Bobby");
		// The user object is changed locally and then pushed with updateUser, which is heard as
		// onUserUpdateNotify.
		assertEquals(0, users.updateUser(bob));
		StandInMcu.peerLeave(room.getRoomId(), "u3");
		assertEquals(Arrays.asList("onUserJoinNotify u2", "onUserJoinNotify u3", "onUserDataNotify away,u1",
				"onUserStatusNotify " + (User.UserStatus.camera_has | 5) + ",u1", "onUserUpdateNotify u2", "onUserLeaveNotify u3"), heard());
		assertEquals("away", users.getSelfUserData());
		assertEquals(5, users.getSelfUser().getStatus().getInfo());
		assertTrue(users.getSelfUser().getStatus().hasCamera());
		assertEquals("Bobby", users.getUser("u2").getUserName());
	}

	@Test
	public void chatKeepsMessagesAndPagesTheHistoryFromEitherEnd() {
		Room room = joined("pw");
		MChat chat = MChat.getChat(room);
		chat.setListener(ear(MChat.Listener.class));
		StandInMcu.peerJoin(room.getRoomId(), "u2", "Bob");
		assertEquals(0, chat.sendPublicMessage("one"));
		StandInMcu.peerSay(room.getRoomId(), "u2", null, "two");
		assertEquals(0, chat.sendPublicMessage("three"));
		StandInMcu.peerSay(room.getRoomId(), "u2", "u1", "psst");
		assertEquals(0, chat.sendPrivateMessage("ok", "u2"));
		// Only the peer's messages reach the listener; the self user's own sends are not echoed
		// back.
		assertEquals(Arrays.asList("onPublicMessage Bob:two", "onPrivateMessage Bob:psst"), heard());

		// History holds sent and received messages alike. false pages from the oldest end and true
		// from the newest, each starting at offset 0 and taking 2 here.
		List<MChat.Message> oldest = chat.getPublicHistoryMessage(false, 0, 2);
		assertEquals("one", oldest.get(0).getMessage());
		assertEquals("Ann", oldest.get(0).getFromName());
		assertEquals("two", oldest.get(1).getMessage());
		List<MChat.Message> newest = chat.getPublicHistoryMessage(true, 0, 2);
		assertEquals("three", newest.get(0).getMessage());
		assertEquals("u1", newest.get(0).getFromId());
		// Timestamps are in seconds, so the current time is divided by 1000 and compared within 5
		// seconds.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - newest.get(0).getTimeStamp()) < 5);
		assertEquals("ok", chat.getPrivateHistoryMessage("u2", true, 0, 5).get(0).getMessage());
		// The private history with u2 holds both directions: the received "psst" and the sent
		// "ok".
		assertEquals(2, chat.getPrivateHistoryMessage("u2", false, 0, 5).size());
	}

	@Test
	public void roomModeFlagsSetOrClearOnlyTheFlagsGiven() {
		RoomInfo info = new RoomInfo();
		info.setRoomMode(RoomInfo.RoomMode_mcu);
		info.setRoomMode(RoomInfo.RoomMode_free);
		info.setRoomMode(RoomInfo.RoomMode_temperary);
		assertTrue(info.isMcu() && info.isFree() && info.isTemperary());
		// The host flag clears free and keeps the other flags, so free and host are mutually
		// exclusive.
		info.setRoomMode(RoomInfo.RoomMode_host);
		assertFalse(info.isFree());
		assertTrue(info.isMcu() && info.isTemperary());
		// p2p clears mcu, while the temporary flag survives both changes.
		info.setRoomMode(RoomInfo.RoomMode_p2p);
		assertFalse(info.isMcu());
		assertTrue(info.isTemperary());
	}

	@Test
	public void usersAreOneByIdInHashSetsAndUnequalToOtherTypes() {
		// Equality and hashing use the user id alone, so two users with the same id but different
		// names and data collapse into one set entry.
		assertEquals(1, new HashSet<User>(Arrays.asList(new User("u1", "Ann", ""), new User("u1", "Annie", "away"))).size());
		assertFalse(new User("u1", "Ann", "").equals("u1"));
	}
}
