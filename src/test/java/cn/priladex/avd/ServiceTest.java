/*
 * Joins a room through RoomTest's static helpers, then drives the live, record and role-privilege
 * services. Live and record calls give their results only through listener callbacks, which are
 * checked in call order as lines in the shared heard list.
 */
package cn.priladex.avd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static cn.priladex.avd.RoomTest.ear;
import static cn.priladex.avd.RoomTest.heard;
import static cn.priladex.avd.RoomTest.joined;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Live records, recordings and role privileges, run through the SDK's public calls. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	@Before
	public void setUp() {
		// heard is the static list from RoomTest, so leftovers from any earlier test are dropped
		// here.
		heard.clear();
	}

	@Test
	public void livesAreCreatedStoppedFoundAndDeletedThroughTheListener() {
		// An empty conference password is enough here; only the room id is needed.
		String roomId = joined("").getRoomId();
		AVDLive live = AVDLive.instance();
		live.setListener(ear(AVDLive.Listener.class));
		AVDLive.LiveInfo info = new AVDLive.LiveInfo();
		info.setRoomId(roomId);
		info.setUserId("u1");
		info.setName("show");
		assertEquals(0, live.createUserLive(info));
		// This is the info's text form as the ear prints it. The status is appended per step, and
		// the created live gets id live1, as the first callback shows.
		String kept = "LiveInfo: id=live1,name=show,userId=u1,audio=ra_none,video=rv_none,status=";
		assertEquals(Arrays.asList("onCreateUserLive 0," + kept + "ls_living"), heard());
		// The return values of these calls are not checked; each result arrives as one callback,
		// in call order.
		live.stopLive("live1");
		live.getLiveInfo("live1");
		// The third argument is a JSON filter. Page 0 of a filter on u1's stopped lives finds the
		// one live, while page 1 of a filter on u2 comes back empty.
		live.findLiveInfos(0, 5, "{\"userId\":\"u1\",\"status\":\"ls_stopped\"}");
		live.findLiveInfos(1, 5, "{\"userId\":\"u2\"}");
		live.deleteLive("live1");
		// After deletion the lookup reports Err_Not_Found with null info.
		live.getLiveInfo("live1");
		assertEquals(Arrays.asList("onStopLive 0,live1",
				"onLiveInfo 0," + kept + "ls_stopped", "onLiveInfos 0,0,5,[" + kept + "ls_stopped]", "onLiveInfos 0,1,5,[]",
				"onDeleteLive 0,live1",
				"onLiveInfo " + ErrorCode.Err_Not_Found + ",null"), heard());
		// An empty id is rejected at once with Err_Invalid_Arg; no callback is expected.
		assertEquals(ErrorCode.Err_Invalid_Arg, live.stopLive(""));
	}

	@Test
	public void recordingsAreCreatedStoppedFoundAndDeletedThroughTheListener() {
		String roomId = joined("").getRoomId();
		AVDRecord record = AVDRecord.instance();
		record.setListener(ear(AVDRecord.Listener.class));
		AVDRecord.RecordInfo info = new AVDRecord.RecordInfo();
		info.setRoomId(roomId);
		info.setUserId("u1");
		info.setName("talk");
		info.setVideoType(AVDRecord.RecordVideoType.rv_main);
		// A recording made with video type rv_main keeps it, as "video=rv_main" in the text form
		// shows.
		assertEquals(0, record.createUserRecord(info));
		// Stopping moves the recording from rs_recording to rs_availble, which is what the later
		// info and find callbacks report.
		record.stopRecord("record1");
		record.getRecordInfo("record1");
		record.findRecordInfos(0, 5, "{\"roomId\":\"" + roomId + "\"}");
		record.deleteRecord("record1");
		record.getRecordInfo("record1");
		String kept = "RecordInfo: id=record1,name=talk,userId=u1,audio=ra_none,video=rv_main,status=";
		assertEquals(Arrays.asList("onCreateUserRecord 0," + kept + "rs_recording", "onStopRecord 0,record1",
				"onRecordInfo 0," + kept + "rs_availble", "onRecordInfos 0,0,5,[" + kept + "rs_availble]",
				"onDeleteRecord 0,record1", "onRecordInfo " + ErrorCode.Err_Not_Found + ",null"), heard());
	}

	@Test
	public void rolesGiveTheSelfUserTheirPrivilegesUnlessItsOwnAreSet() {
		// The joined room provides the self user u1, whose privileges are checked below.
		joined("");
		RolePrivilege roles = new RolePrivilege();
		int host = RolePrivilege.privilege_room_kickoutuser | RolePrivilege.privilege_room_grantprivilege;
		assertEquals(0, roles.updateRolePrivileges("guest", RolePrivilege.privilege_chat_publicsmessage));
		assertEquals(0, roles.updateRolePrivileges("host", host));
		// With guest as the default role, the self user has the guest role and its privileges
		// before any role is assigned.
		assertEquals(0, roles.setDefaultRole("guest"));
		assertEquals("guest", roles.getDefaultRole());
		assertTrue(roles.isRole("guest") && roles.hasPrivilege(RolePrivilege.privilege_chat_publicsmessage));
		// Assigning host replaces the guest privileges completely, so public messaging is lost.
		assertEquals(0, roles.updateUserRole("u1", "host"));
		assertTrue(roles.isRole("host") && roles.hasPrivilege(RolePrivilege.privilege_room_grantprivilege));
		assertFalse(roles.hasPrivilege(RolePrivilege.privilege_chat_publicsmessage));
		// Privileges set on the user override those of its role: the grant privilege disappears
		// even though u1 is still host.
		assertEquals(0, roles.updateUserPrivileges("u1", RolePrivilege.privilege_audio_openmicrophone));
		assertTrue(roles.hasPrivilege(RolePrivilege.privilege_audio_openmicrophone));
		assertFalse(roles.hasPrivilege(RolePrivilege.privilege_room_grantprivilege));
		// The user override leaves the role's own privilege mask unchanged.
		assertEquals(host, roles.getRolePrivileges("host"));
	}
}
