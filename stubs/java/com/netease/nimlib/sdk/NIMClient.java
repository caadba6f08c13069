// Stand-in for the NetEase IM SDK's entry point and services. It talks HTTP + JSON to the IM part of
// the stand-in server (cn.priladex.stubs.server.StandInServer) at the address in the system property
// "nim.server" ("127.0.0.1:PORT"), else at the app's REST server setting (SettingActivity), as the
// server serves both; calls fail with 415 when neither is set or it is unreachable. Network work
// runs on an executor; callbacks and events arrive on the main thread, as the SDK's do.
package com.netease.nimlib.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.constant.MemberQueryType;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NIMClient {
	private static final String TAG = "NIMClient";
	private static final int CODE_OK = 200;
	private static final int CODE_NETWORK = 415;
	private static final int CODE_UNLOGIN = 13001;

	// calls go out one at a time, in the order made; each session's event wait has its own thread
	private static final ExecutorService executor = Executors.newSingleThreadExecutor(NIMClient::daemon);
	private static final List<Observer<List<ChatRoomMessage>>> messageObservers = new CopyOnWriteArrayList<>();
	private static final List<Observer<ChatRoomKickOutEvent>> kickOutObservers = new CopyOnWriteArrayList<>();
	// init() starts a new epoch: results of calls made before it are dropped
	private static volatile int epoch;
	private static volatile String sid;
	private static volatile StatusCode status = StatusCode.UNLOGIN;
	private static volatile Context appContext;

	/**
	 * Starts the client afresh; a kept LoginInfo signs in again.
	 */
	public static void init(Context context, LoginInfo info, SDKOptions options) {
		// The options are ignored here, unlike the SDK, which applies its storage path,
		// notification and preload settings.
		epoch++;
		appContext = context.getApplicationContext();
		sid = null;
		status = StatusCode.UNLOGIN;
		messageObservers.clear();
		kickOutObservers.clear();
		if (info != null) {
			AUTH.login(info);
		}
	}

	public static <T> T getService(Class<T> clazz) {
		if (clazz == AuthService.class) {
			return clazz.cast(AUTH);
		} else if (clazz == ChatRoomService.class) {
			return clazz.cast(CHAT_ROOM);
		} else if (clazz == ChatRoomServiceObserver.class) {
			return clazz.cast(CHAT_ROOM_OBSERVER);
		} else if (clazz == MsgService.class) {
			return clazz.cast(MSG);
		}
		// Only these four services exist here; the SDK hands out many more service interfaces.
		throw new IllegalArgumentException("no such service: " + clazz);
	}

	public static StatusCode getStatus() {
		return status;
	}

	private static final AuthService AUTH = new AuthService() {
		@Override
		public AbortableFuture<LoginInfo> login(final LoginInfo info) {
			final Call<LoginInfo> call = new Call<>();
			executor.execute(() -> {
				final JSONObject json = call.request("/im/login", "accid", info.getAccount(), "token", info.getToken());
				if (json != null) {
					call.post(() -> {
						sid = json.optString("sid");
						status = StatusCode.LOGINED;
						poll(sid);
						Log.i(TAG, "login " + info.getAccount());
						if (call.callback != null) {
							call.callback.onSuccess(info);
						}
					});
				}
			});
			return call;
		}

		@Override
		public void logout() {
			final String session = sid;
			sid = null;
			status = StatusCode.UNLOGIN;
			if (session != null) {
				executor.execute(() -> new Call<Void>().request("/im/logout", "sid", session));
			}
		}
	};

	private static final ChatRoomService CHAT_ROOM = new ChatRoomService() {
		@Override
		public AbortableFuture<EnterChatRoomResultData> enterChatRoom(final EnterChatRoomData data) {
			// The result carries no room info or member here, unlike the SDK's, which gives both
			// on entering.
			return run(json -> new EnterChatRoomResultData(), "/im/enter", "room", data.getRoomId());
		}

		@Override
		public void exitChatRoom(String roomId) {
			run(json -> null, "/im/exit", "room", roomId);
		}

		@Override
		public InvocationFuture<Void> sendMessage(ChatRoomMessage msg, boolean resend) {
			return run(json -> null, "/im/send", "room", msg.getSessionId(), "text", msg.getContent());
		}

		@Override
		public InvocationFuture<List<ChatRoomMember>> fetchRoomMembers(String roomId, MemberQueryType type, long time,
				int limit) {
			// The query type and time are ignored, so there is no paging by time or member kind as
			// in the SDK; only the limit reaches the server.
			return run(NIMClient::readMembers, "/im/members", "room", roomId, "limit", String.valueOf(limit));
		}

		@Override
		public InvocationFuture<List<ChatRoomMember>> fetchRoomMembersByIds(String roomId, List<String> accounts) {
			return run(NIMClient::readMembers, "/im/members", "room", roomId, "ids", String.join(",", accounts));
		}

		@Override
		public InvocationFuture<ChatRoomInfo> fetchRoomInfo(String roomId) {
			return run(json -> readInfo(json.getJSONObject("info")), "/im/info", "room", roomId);
		}
	};

	private static final ChatRoomServiceObserver CHAT_ROOM_OBSERVER = new ChatRoomServiceObserver() {
		@Override
		public void observeReceiveMessage(Observer<List<ChatRoomMessage>> observer, boolean register) {
			observe(messageObservers, observer, register);
		}

		@Override
		public void observeKickOutEvent(Observer<ChatRoomKickOutEvent> observer, boolean register) {
			observe(kickOutObservers, observer, register);
		}
	};

	private static final MsgService MSG = new MsgService() {
		@Override
		public InvocationFuture<Void> sendMessage(IMMessage msg, boolean resend) {
			return run(json -> null, "/im/p2p", "to", msg.getSessionId(), "text", msg.getContent());
		}
	};

	private static <T> void observe(List<Observer<T>> observers, Observer<T> observer, boolean register) {
		if (!register) {
			observers.remove(observer);
		} else if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	private interface Reader<T> {
		T read(JSONObject json) throws JSONException;
	}

	/**
	 * Runs a call for the signed-in session; 13001 without one.
	 */
	private static <T> Call<T> run(final Reader<T> reader, final String path, final String... params) {
		final Call<T> call = new Call<>();
		final String session = sid;
		if (session == null) {
			call.post(() -> {
				if (call.callback != null) {
					call.callback.onFailed(CODE_UNLOGIN);
				}
			});
			return call;
		}
		executor.execute(() -> {
			String[] all = new String[params.length + 2];
			all[0] = "sid";
			all[1] = session;
			System.arraycopy(params, 0, all, 2, params.length);
			JSONObject json = call.request(path, all);
			if (json == null) {
				return;
			}
			try {
				final T result = reader.read(json);
				call.post(() -> {
					if (call.callback != null) {
						call.callback.onSuccess(result);
					}
				});
			} catch (final JSONException e) {
				call.post(() -> {
					if (call.callback != null) {
						call.callback.onException(e);
					}
				});
			}
		});
		return call;
	}

	/**
	 * Waits for the session's events (chat room messages, kick-outs) until it ends.
	 */
	private static void poll(final String session) {
		daemon(() -> {
			while (session.equals(sid)) {
				final JSONObject json;
				try {
					json = request("/im/events", "sid", session);
				} catch (IOException | JSONException e) {
					Log.e(TAG, "events stopped: " + e);
					break;
				}
				if (json.optInt("code") != CODE_OK) {
					break;
				}
				new Handler(Looper.getMainLooper()).post(() -> {
					if (session.equals(sid)) {
						dispatch(json.optJSONArray("events"));
					}
				});
			}
			if (session.equals(sid)) {
				status = StatusCode.UNLOGIN;
			}
		}).start();
	}

	private static Thread daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "nim-io");
		thread.setDaemon(true);
		return thread;
	}

	private static void dispatch(JSONArray events) {
		for (int i = 0; events != null && i < events.length(); i++) {
			JSONObject event = events.optJSONObject(i);
			String roomId = event.optString("room");
			if ("kick".equals(event.optString("type"))) {
				Log.i(TAG, "kicked out of chat room " + roomId);
				for (Observer<ChatRoomKickOutEvent> observer : kickOutObservers) {
					observer.onEvent(new ChatRoomKickOutEvent());
				}
			} else {
				ChatRoomMessage msg = new ChatRoomMessage(roomId, event.optString("text"), event.optString("nick"));
				for (Observer<List<ChatRoomMessage>> observer : messageObservers) {
					observer.onEvent(new ArrayList<>(Collections.singletonList(msg)));
				}
			}
		}
	}

	private static List<ChatRoomMember> readMembers(JSONObject json) throws JSONException {
		JSONArray array = json.getJSONArray("members");
		List<ChatRoomMember> members = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			members.add(new ChatRoomMember(array.getJSONObject(i).getString("account")));
		}
		return members;
	}

	private static ChatRoomInfo readInfo(JSONObject json) throws JSONException {
		return new ChatRoomInfo(json.getString("name"), json.getString("creator"), json.getInt("online"));
	}

	private static JSONObject request(String path, String... params) throws IOException, JSONException {
		String server = System.getProperty("nim.server");
		if ((server == null || server.isEmpty()) && appContext != null) {
			server = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE)
					.getString("restServerUrl", null);
		}
		if (server == null || server.isEmpty()) {
			throw new IOException("no IM server address is set");
		}
		StringBuilder url = new StringBuilder("http://").append(server).append(path);
		for (int i = 0; i < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(30000);
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * A pending call; its result reaches the callback on the main thread, unless init() came between.
	 */
	private static class Call<T> implements AbortableFuture<T> {
		private final int callEpoch = epoch;
		private volatile RequestCallback<T> callback;

		@Override
		public void setCallback(RequestCallback<T> callback) {
			this.callback = callback;
		}

		void post(final Runnable runnable) {
			new Handler(Looper.getMainLooper()).post(() -> {
				if (callEpoch == epoch) {
					runnable.run();
				}
			});
		}

		/**
		 * Returns the answer when its code is 200; otherwise reports the failure and returns null.
		 */
		JSONObject request(String path, String... params) {
			int code;
			try {
				JSONObject json = NIMClient.request(path, params);
				code = json.optInt("code");
				if (code == CODE_OK) {
					return json;
				}
			} catch (IOException | JSONException e) {
				Log.e(TAG, path + " failed: " + e);
				code = CODE_NETWORK;
			}
			final int failure = code;
			post(() -> {
				if (callback != null) {
					callback.onFailed(failure);
				}
			});
			return null;
		}
	}
}
