/*
 * Wraps the live-room REST endpoints: listing rooms, fetching one room, creating a room, updating
 * its stream URLs and stopping it. Every public method builds a URL from the shared base address,
 * a Constants path and query values, starts an asynchronous GET and returns at once an
 * InvocationFuture whose only state is the callback set on it. When the response arrives, the JSON
 * handler reads the server's "ret" code. Zero leads to parsing and onSuccess, any other value to
 * onFailed with that code, and a parse error or transport failure to onException. Callers must
 * call setCallback on the returned future before the response arrives, because the handlers use
 * the callback without a null check.
 */
package cn.priladex.live.managers.impl;

import android.util.Log;

import cn.priladex.live.managers.InvocationFuture;
import cn.priladex.live.managers.RequestCallback;
import cn.priladex.live.models.Room;
import cn.priladex.live.models.User;
import cn.priladex.live.utils.Constants;
import cn.priladex.live.utils.LiveSetting;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 业务处理公共类．封装数据调用通用接口及帮助函数．负责与服务器交互
 */

public class RoomManagerImpl {

	/**
	 * Built once when the instance is created, so a later change to the LiveSetting server address
	 * only affects managers created afterwards. Every request URL is this base, then a Constants
	 * path, then a query string.
	 */
	private String restLiveServerURL = "http://"+ LiveSetting.getInstance().getRestServerUrl();

	/**
	 * 查询已经存在的直播房间列表
	 * @param size
	 * @param customerId
	 * @return
	 */
	public InvocationFuture<List<Room>> query(final int size,final int customerId){
		// Values are appended as they are, so size 5 and customerId 1 give
		// "?size=5&customer_id=1".
		String queryStr = "?size="+size+"&customer_id="+customerId;
		String httpURL = restLiveServerURL+Constants.REST_LIVE_ROOM_QUERY+queryStr;
		Log.i("RoomServiceImpl", "query url:"+httpURL);
		// Holds only the callback passed to setCallback. The handler below reads this field when
		// the response comes, so it must be set by then.
		final var roomListRequest = new InvocationFuture<List<Room>>() {
			RequestCallback<List<Room>> callback;
			@Override
			public void setCallback(RequestCallback<List<Room>> callback) {
				this.callback = callback;
			}
		};
		// A new client is made for each call. The GET runs asynchronously, and this method returns
		// before any callback fires.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(httpURL, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
				// "ret" is the server's result code. If the key is missing, getInt throws
				// JSONException, which is reported through onException rather than onFailed.
				int res = response.getInt("ret");
				if(res==0) {
					Log.i("RoomServiceImpl", "query onSuccess");
					List<Room> roomList = new ArrayList<Room>();
					// An empty "rooms" array yields an empty list passed to onSuccess, not a
					// failure.
					JSONArray roomsArray = response.getJSONArray("rooms");
					for (int i = 0; i < roomsArray.length(); i++) {
						// Each entry must carry every key read below. One missing key throws and
						// aborts the whole list, so no partial result is delivered.
						JSONObject roomInfo = roomsArray.getJSONObject(i);
						Room room = new Room();
						room.setId(roomInfo.getInt("id"));
						room.setRoomName(roomInfo.getString("room_name"));
						room.setChatRoomId(roomInfo.getString("chat_room_id"));
						room.setUserNum(roomInfo.getInt("user_num"));
						room.setRtmpUrl(roomInfo.getString("rtmp_url"));
						room.setHlsUrl(roomInfo.getString("hls_url"));
						
						// The owner's fields are read from the same flat room object, not from a
						// nested one.
						User ower = new User();
						ower.setId(roomInfo.getString("user_id"));
						ower.setAccId(roomInfo.getString("accid"));
						ower.setIcon(roomInfo.getString("icon"));
						ower.setName(roomInfo.getString("name"));
						room.setOwer(ower);
						roomList.add(room);
					}
					// This call sits inside the try, so an exception thrown by the caller's own
					// onSuccess is also caught and passed to onException.
					roomListRequest.callback.onSuccess(roomList);
				}else {
					Log.i("RoomServiceImpl", "query onFailed,errorCode:"+res);
					roomListRequest.callback.onFailed(res);
				}
				}catch (Exception e) {
					Log.i("RoomServiceImpl", "query onException,Exception:"+e);
					roomListRequest.callback.onException(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
	
			// Runs for an HTTP error or a failed request with a JSON body. It is reported through
			// onException with the throwable, so onFailed only ever carries a server "ret" code.
			public void onFailure(	int statusCode,	Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i("RoomServiceImpl", "query onFailure,statusCode:"+statusCode);
				super.onFailure(statusCode, headers, throwable, errorResponse);
				roomListRequest.callback.onException(throwable);
			}

			// The same handling for error responses whose body is not JSON.
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				roomListRequest.callback.onException(throwable);
			}
		});
		return roomListRequest;
	}
	
	/**
	 * 获取房间详细信息
	 * @param id	房间ID
	 * @return
	 */
	public InvocationFuture<Room> getRoomById(int id){
		String queryStr = "?id="+id;
		String httpURL = restLiveServerURL+Constants.REST_LIVE_ROOM_GET_BY_ID+queryStr;
		Log.i("RoomServiceImpl", "getRoomById url:"+httpURL);
		final var roomRequest = new InvocationFuture<Room>() {
			RequestCallback<Room> callback;
			@Override
			public void setCallback(RequestCallback<Room> callback) {
				this.callback = callback;
			}
		};
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(httpURL, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
				int res = response.getInt("ret");
				if(res==0) {
					// Unlike the list, the single-room response nests its data under "room_info".
					// It also adds mcu_room_id, status and announcement, and every one of these
					// keys must be present.
					JSONObject roomInfo = response.getJSONObject("room_info");
					Room room = new Room();
					room.setId(roomInfo.getInt("id"));
					room.setRoomName(roomInfo.getString("room_name"));
					room.setChatRoomId(roomInfo.getString("chat_room_id"));
					room.setRtmpUrl(roomInfo.getString("rtmp_url"));
					room.setHlsUrl(roomInfo.getString("hls_url"));
					room.setMcuRoomId(roomInfo.getString("mcu_room_id"));
					room.setStatus(roomInfo.getInt("status"));
					room.setAnnouncement(roomInfo.getString("announcement"));
					room.setUserNum(roomInfo.getInt("user_num"));
					
					User ower = new User();
					ower.setId(roomInfo.getString("user_id"));
					ower.setAccId(roomInfo.getString("accid"));
					ower.setName(roomInfo.getString("name"));
					ower.setIcon(roomInfo.getString("icon"));
					room.setOwer(ower);
					// As in query, an exception from the caller's onSuccess lands in the catch
					// below and reaches onException.
					roomRequest.callback.onSuccess(room);
				}else {
					roomRequest.callback.onFailed(res);
				}
				}catch (Exception e) {
					roomRequest.callback.onException(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
	
			public void onFailure(	int statusCode,	Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				roomRequest.callback.onException(throwable);
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				roomRequest.callback.onException(throwable);
			}
		});
		return roomRequest;
	}

	/**
	 * 创建房间
	 * @param roomName	房间名
	 * @param sid	登录MCU获取的sid
	 * @param mcuRoomId	登录MCU获取的mcuRoomId
	 * @param customerId 
	 * @return
	 */
	public InvocationFuture<Room> create(String roomName, String sid, String mcuRoomId,int customerId){
		
		// sid and customerId are always sent and are concatenated unencoded.
		String queryStr = "?sid="+sid;
		// mcu_room_id is added only when mcuRoomId is non-null and non-empty. For sid "s1", an
		// empty mcuRoomId and customerId 3, the query is "?sid=s1&customer_id=3".
		if(mcuRoomId!=null&&!mcuRoomId.equalsIgnoreCase("")) {
			queryStr = queryStr+"&mcu_room_id="+mcuRoomId;
		}
		queryStr = queryStr+"&customer_id="+customerId;
		String httpURL = restLiveServerURL+Constants.REST_LIVE_ROOM_CREATE+queryStr;
		// the typed room name goes as an encoded parameter
		RequestParams params = new RequestParams("name", roomName);
		// The "&" joins the params only for the log line. The request itself gets them appended by
		// AsyncHttpClient from the RequestParams.
		Log.i("RoomServiceImpl", "create url:"+httpURL+"&"+params);
		final var roomRequest = new InvocationFuture<Room>() {
			RequestCallback<Room> callback;
			@Override
			public void setCallback(RequestCallback<Room> callback) {
				this.callback = callback;
			}
		};
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(httpURL, params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// res and room live outside the try so the callbacks can run after it. This way an
				// exception thrown by the caller's own callback is not turned into onException.
				int res =0;
				Room room = null ;
				try {
				res = response.getInt("ret");
				if(res==0) {
					Log.i("RoomServiceImpl", "create onSuccess");
					JSONObject roomJson = response.getJSONObject("room");
					// Only id and chat room id are filled in; the other Room fields stay at their
					// defaults.
					room = new Room();
					room.setId(roomJson.getInt("id"));
					room.setChatRoomId(roomJson.getString("chat_room_id"));
				}else {
					Log.i("RoomServiceImpl", "create onFailed,errorCode:"+res);
				}
				}catch (Exception e) {
					Log.i("RoomServiceImpl", "create onException,Exception:"+e);
					roomRequest.callback.onException(e);
					// the exception has been reported; do not also report success or failure
					super.onSuccess(statusCode, headers, response);
					return;
				}
				// Reached only when parsing finished without an exception. At this point room is
				// non-null exactly when res is 0.
				if (res == 0){
					roomRequest.callback.onSuccess(room);
				}else{
					roomRequest.callback.onFailed(res);
				}
				super.onSuccess(statusCode, headers, response);
			}
	
			public void onFailure(	int statusCode,	Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i("RoomServiceImpl", "create onFailure,statusCode:"+statusCode);
				super.onFailure(statusCode, headers, throwable, errorResponse);
				roomRequest.callback.onException(throwable);
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				roomRequest.callback.onException(throwable);
			}
		});
		return roomRequest;
	}
	
	/**
	 * Records a room's stream URLs. The room id goes in the query string, and both URLs are
	 * encoded parameters appended to the GET. onSuccess receives the server's "msg" text.
	 */
	public InvocationFuture<String> updateLiveUrl(int roomId, String rtmpUrl,String hlsUrl){
		String queryStr = "?id="+roomId;
		String httpURL = restLiveServerURL+Constants.REST_LIVE_ROOM_UPDATE_LIVEURL+queryStr;
		RequestParams params = new RequestParams("rtmp_url", rtmpUrl, "hls_url", hlsUrl);
		Log.i("RoomServiceImpl", "updateLiveUrl url:"+httpURL+"&"+params);
		final var roomRequest = new InvocationFuture<String>() {
			RequestCallback<String> callback;
			@Override
			public void setCallback(RequestCallback<String> callback) {
				this.callback = callback;
			}
		};
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(httpURL, params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
				int res = response.getInt("ret");
				if(res==0) {
					// A result of 0 without a "msg" key throws, so it is reported as onException,
					// not onSuccess.
					roomRequest.callback.onSuccess(response.getString("msg"));
				}else {
					roomRequest.callback.onFailed(res);
				}
				}catch (Exception e) {
					roomRequest.callback.onException(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
	
			public void onFailure(	int statusCode,	Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				roomRequest.callback.onException(throwable);
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				roomRequest.callback.onException(throwable);
			}
		});
		return roomRequest;
	}
	
	/**
	 * Has the same request shape as updateLiveUrl but sends only the room id.
	 */
	public InvocationFuture<String> stop(int roomId){
		String queryStr = "?id="+roomId;
		String httpURL = restLiveServerURL+Constants.REST_LIVE_ROOM_STOP+queryStr;
		Log.i("RoomServiceImpl", "stop url:"+httpURL);
		final var roomRequest = new InvocationFuture<String>() {
			RequestCallback<String> callback;
			@Override
			public void setCallback(RequestCallback<String> callback) {
				this.callback = callback;
			}
		};
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(httpURL, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
				int res = response.getInt("ret");
				if(res==0) {
					roomRequest.callback.onSuccess(response.getString("msg"));
				}else {
					roomRequest.callback.onFailed(res);
				}
				}catch (Exception e) {
					roomRequest.callback.onException(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
	
			public void onFailure(	int statusCode,	Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				roomRequest.callback.onException(throwable);
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				roomRequest.callback.onException(throwable);
			}
		});
		return roomRequest;
	}
	
	
	
	/**
	 * Manual check that starts two requests, one for up to 5 rooms of customer 1 and one for room
	 * 14, and prints each outcome. Each callback is set immediately after its request starts,
	 * which is the order the handlers rely on.
	 */
	public static void main(String[] args) {
		RoomManagerImpl roomManagerImpl = new RoomManagerImpl();
		int size = 5;
		roomManagerImpl.query(size,1).setCallback(new RequestCallback<List<Room>>() {
			@Override
			public void onSuccess(List<Room> roomList) {
				System.out.println("roomServiceImpl.query.onSuccess,room.sise:"+roomList.size());
			}
			@Override
			public void onFailed(int code) {
				System.out.println("roomServiceImpl.query.onFailed,code:"+code);
			}@Override
			public void onException(Throwable throwable) {
				System.out.println("roomServiceImpl.query.onException,exception:"+throwable);
			}
		});
		
		int roomId = 14;
		roomManagerImpl.getRoomById(roomId).setCallback(new RequestCallback<Room>() {
			@Override
			public void onSuccess(Room room) {
				System.out.println("roomServiceImpl.getRoomById.onSuccess,room.sise:"+room.getId());
			}
			@Override
			public void onFailed(int code) {
				System.out.println("roomServiceImpl.getRoomById.onFailed,code:"+code);
			}@Override
			public void onException(Throwable throwable) {
				System.out.println("roomServiceImpl.getRoomById.onException,exception:"+throwable);
			}
		});
	}
}
