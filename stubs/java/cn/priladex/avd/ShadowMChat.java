/*
 * Stands in for the AVD native library's room chat on the in-process MCU (StandInMcu): messages
 * kept with time, sender id and name; history pages from either end.
 */
package cn.priladex.avd;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MChat.class)
public class ShadowMChat {
	@RealObject
	private MChat real;

	private StandInMcu.RoomState st() {
		return StandInMcu.of(real.getRoom());
	}

	@Implementation
	protected long nativeCreateListener(MChat.Listener listener) {
		st().chatL = listener;
		return StandInMcu.put(listener);
	}

	@Implementation
	protected void nativeFreeListener(long nativeListener) {
		if (st().chatL == StandInMcu.get(nativeListener)) st().chatL = null;
		StandInMcu.free(nativeListener);
	}

	private MChat.Message message(StandInMcu.RoomState r, String text) {
		return new MChat.Message((int) (StandInMcu.now() / 1000), r.self.getUserId(), r.self.getUserName(), text);
	}

	/** Kept in the room's history and sent to the others; the sender does not hear it. */
	@Implementation
	protected int nativesendPublicMessage(String message) {
		StandInMcu.RoomState r = st();
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		if (null == message) return ErrorCode.Err_Invalid_Arg;
		r.pubChat.add(message(r, message));
		return 0;
	}

	@Implementation
	protected int nativesendPrivateMessage(String message, String to_conf_id) {
		StandInMcu.RoomState r = st();
		if (!r.joined) return ErrorCode.Err_Wrong_Status;
		if (null == message) return ErrorCode.Err_Invalid_Arg;
		if (!r.users.containsKey(to_conf_id)) return ErrorCode.Err_Not_Found;
		StandInMcu.chatWith(r, to_conf_id).add(message(r, message));
		return 0;
	}

	/** Oldest first, or newest first when direction is true. */
	@Implementation
	protected List<MChat.Message> nativegetPublicHistoryMessage(boolean direction, int begindexMessage, int countNumber) {
		return StandInMcu.page(st().pubChat, direction, begindexMessage, countNumber);
	}

	@Implementation
	protected List<MChat.Message> nativegetPrivateHistoryMessage(String userId, boolean direction, int begindexMessage, int countNumber) {
		return StandInMcu.page(StandInMcu.chatWith(st(), userId), direction, begindexMessage, countNumber);
	}
}
