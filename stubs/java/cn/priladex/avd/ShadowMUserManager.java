/*
 * Stands in for the AVD native library's user manager: the room's users on the in-process MCU
 * (StandInMcu), the self user, its updates with their notifications, the host and pages.
 */
package cn.priladex.avd;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MUserManager.class)
public class ShadowMUserManager {
	@RealObject
	private MUserManager real;

	private StandInMcu.RoomState st() {
		return StandInMcu.of(real.getRoom());
	}

	@Implementation
	protected long nativeCreateListener(MUserManager.Listener listener) {
		st().userL = listener;
		return StandInMcu.put(listener);
	}

	@Implementation
	protected void nativeFreeListener(long listener) {
		if (st().userL == StandInMcu.get(listener)) st().userL = null;
		StandInMcu.free(listener);
	}

	@Implementation
	protected boolean nativehasUser(String userId) {
		return st().users.containsKey(userId);
	}

	@Implementation
	protected User nativegetUser(String userId) {
		return StandInMcu.copy(st().users.get(userId));
	}

	/** Name, data and status of a user in the room; everyone hears onUserUpdateNotify. */
	@Implementation
	protected int nativeupdateUser(User user) {
		StandInMcu.RoomState r = st();
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		User u = r.users.get(user.getUserId());
		if (null == u) return ErrorCode.Err_Not_Found;
		u.setUserName(user.getUserName());
		u.setUserData(user.getUserData());
		u.getStatus().clearStatus(-1);
		u.getStatus().setStatus(user.getStatus().getStatus());
		if (null != r.userL) r.userL.onUserUpdateNotify(StandInMcu.copy(u));
		return 0;
	}

	/** The user whose id is the room's host id, when in the room. */
	@Implementation
	protected User nativegetHost() {
		StandInMcu.RoomState r = st();
		RoomInfo info = r.info();
		return null == info ? null : StandInMcu.copy(r.users.get(info.getHostId()));
	}

	@Implementation
	protected User nativegetSelfUser() {
		StandInMcu.RoomState r = st();
		return r.joined ? StandInMcu.copy(r.self) : null;
	}

	@Implementation
	protected String nativegetSelfUserId() {
		return st().selfId();
	}

	@Implementation
	protected String nativegetSelfUserData() {
		StandInMcu.RoomState r = st();
		return r.joined ? r.self.getUserData() : "";
	}

	@Implementation
	protected int nativeupdateSelfUserData(String userData) {
		StandInMcu.RoomState r = st();
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		r.self.setUserData(userData);
		if (null != r.userL) r.userL.onUserDataNotify(r.self.getUserData(), r.self.getUserId());
		return 0;
	}

	@Implementation
	protected int nativeupdateSelfUserStatus(int status) {
		StandInMcu.RoomState r = st();
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		r.self.getStatus().clearStatus(-1);
		r.self.getStatus().setStatus(status);
		if (null != r.userL) r.userL.onUserStatusNotify(status, r.self.getUserId());
		return 0;
	}

	@Implementation
	protected int nativegetParticipantsCount() {
		return st().users.size();
	}

	@Implementation
	protected List<User> nativegetParticipants(int beginIndexUser, int countUser) {
		List<User> l = new ArrayList<User>();
		for (User u : StandInMcu.page(new ArrayList<User>(st().users.values()), false, beginIndexUser, countUser)) {
			l.add(StandInMcu.copy(u));
		}
		return l;
	}
}
