/*
 * Wraps the user REST endpoints for logging in and for storing a user's MCU room id. Each method
 * builds its request from the shared base address and a Constants path, starts an asynchronous
 * call and returns an InvocationFuture that holds only the callback given to setCallback. The
 * response handler reads the server's "ret" code and routes to onSuccess, to onFailed with that
 * code, or to onException for parse errors and transport failures. The callback must be set before
 * the response is delivered, since it is used without a null check.
 */
package cn.priladex.live.managers.impl;

import android.util.Log;

import cn.priladex.live.managers.InvocationFuture;
import cn.priladex.live.managers.RequestCallback;
import cn.priladex.live.models.User;
import cn.priladex.live.utils.Constants;
import cn.priladex.live.utils.LiveSetting;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserManagerImpl {

	/**
	 * Evaluated once per instance, so a later change to the LiveSetting server address does not
	 * reach managers that already exist.
	 */
	private String restLiveServerURL = "http://"+LiveSetting.getInstance().getRestServerUrl();

	/**
	 * 用户登录，获取用户信息（accid、sid、token、mcuRoomId、MCU服务器地址等）
	 * @param name 用户名
	 * @param password  密码
	 * @return
	 */
	public InvocationFuture<User> login(String name, String password){
		// name and password go as encoded parameters in the request body, not in the URL
		RequestParams params = new RequestParams("name", name, "password", password);
		// Login is the only POST here, and its URL carries no query string.
		String httpURL = restLiveServerURL+Constants.REST_LIVE_USER_LOGIN;
		// the password is left out of the log
		Log.i("UserServiceImpl", "login url:"+httpURL+", name:"+name);
		final var userRequest = new InvocationFuture<User>() {
			RequestCallback<User> callback;
			@Override
			public void setCallback(RequestCallback<User> callback) {
				this.callback = callback;
			}
		};
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(httpURL, params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// res is always overwritten by getInt before it is compared. If "ret" is missing,
				// the exception path runs instead.
				int res =0;
				try {
					res = response.getInt("ret");
				if(res==0) {
					// Every key read below must be present. A single missing field, such as
					// "email", throws, and the whole login is reported through onException rather
					// than onFailed.
					JSONObject userJson = response.getJSONObject("user");

					User user = new User();
					user.setId(userJson.getString("id"));
					user.setName(userJson.getString("name"));
					user.setAccId(userJson.getString("accid"));
					user.setsId(userJson.getString("sid"));
					user.setEx(userJson.getString("ex"));
					user.setIcon(userJson.getString("icon"));
					user.setSign(userJson.getString("sign"));
					user.setGender(userJson.getString("gender"));
					user.setTocken(userJson.getString("tocken"));
					user.setMobile(userJson.getString("mobile"));
					user.setEmail(userJson.getString("email"));
					user.setMcuRoomId(userJson.getString("mcu_room_id"));
					user.setRtmpAddr(userJson.getString("rtmp_addr"));
					user.setHlsAddr(userJson.getString("hls_addr"));
					user.setServerAdminAddr(userJson.getString("server_admin_addr"));
					// getInt accepts a number or a numeric string; any other value throws.
					user.setCustomerId(userJson.getInt("customer_id"));
					user.setMcuServerurl(userJson.getString("mcu_addr"));
					user.setAccessKey(userJson.getString("access_key"));
					user.setSecretKey(userJson.getString("secret_key"));
					// The call is inside the try, so an exception thrown by the caller's onSuccess
					// is also routed to onException.
					userRequest.callback.onSuccess(user);
				}else {
					userRequest.callback.onFailed(res);
				}
				
				}catch (Exception e) {
					userRequest.callback.onException(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
	
			public void onFailure(	int statusCode,	Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				userRequest.callback.onException(throwable);
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				userRequest.callback.onException(throwable);
			}
		});
		return userRequest;
	}

	public InvocationFuture<String> updateMcuRoomId(String userId,String mcuRoomId){
		// Both values are concatenated unencoded, so id "7" and mcuRoomId "r1" give
		// "?id=7&mcu_room_id=r1". A null mcuRoomId would be sent as the text "null".
		String queryStr = "?id="+userId+"&mcu_room_id="+mcuRoomId;
		String httpURL = restLiveServerURL+Constants.REST_LIVE_USER_UPDATE_MCUROOMID+queryStr;
		Log.i("UserServiceImpl", "updateMcuRoomId url:"+httpURL);
		final var userRequest = new InvocationFuture<String>() {
			RequestCallback<String> callback;
			@Override
			public void setCallback(RequestCallback<String> callback) {
				this.callback = callback;
			}
		};
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(httpURL, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int res =0;
				// msg is passed on only after it has been read from a response whose "ret" is 0.
				String msg = "";
				try {
					res = response.getInt("ret");
				if(res==0) {
					msg = response.getString("msg");
					userRequest.callback.onSuccess(msg);
				}else {
					userRequest.callback.onFailed(res);
				}
				
				}catch (Exception e) {
					userRequest.callback.onException(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
	
			// HTTP and transport errors, whether the body is JSON or plain text, both end in
			// onException with the throwable.
			public void onFailure(	int statusCode,	Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				userRequest.callback.onException(throwable);
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				userRequest.callback.onException(throwable);
			}
		});
		return userRequest;
	}
	
	/**
	 * Manual check that logs in with fixed test values and prints the outcome. The callback is set
	 * straight after the request starts.
	 */
	public static void main(String[] args) {
		String name 		=  "test1";
		String password  =  "test1";
		UserManagerImpl userManagerImpl = new UserManagerImpl();
		userManagerImpl.login(name, password).setCallback(new RequestCallback<User>() {
			@Override
			public void onSuccess(User user) {
				System.out.println("userServiceImpl.login.onSuccess,user:"+user.getName());
			}
			@Override
			public void onFailed(int code) {
				System.out.println("userServiceImpl.login.onFailed,code:"+code);
			}@Override
			public void onException(Throwable throwable) {
				System.out.println("userServiceImpl.login.onException,exception:"+throwable);
			}
		});
	}
}
