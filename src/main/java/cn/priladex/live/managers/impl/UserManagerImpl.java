package cn.priladex.live.managers.impl;

import android.util.Log;

import cn.priladex.live.managers.InvocationFuture;
import cn.priladex.live.managers.RequestCallback;
import cn.priladex.live.models.User;
import cn.priladex.live.utils.LiveSetting;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserManagerImpl {

	private RequestCallback<User> callback;
	private RequestCallback<String> updateCallback;
	private String restLiveServerURL = "http://"+LiveSetting.getInstance().getRestServerUrl();

	/**
	 * 用户登录，获取用户信息（accid、sid、token、mcuRoomId、MCU服务器地址等）
	 * @param name 用户名
	 * @param password  密码
	 * @return
	 */
	public InvocationFuture<User> login(String name, String password){
		// name and password go as encoded parameters
		RequestParams params = new RequestParams("name", name, "password", password);
		String httpURL = restLiveServerURL+"/avd_liveweb_api/user/login/";
		// the password is left out of the log
		Log.i("UserServiceImpl", "login url:"+restLiveServerURL+"/avd_liveweb_api/user/login/?name="+name);
		final InvocationFuture<User> userRequest = new InvocationFuture<User>() {
			@Override
			public void setCallback(RequestCallback<User> callback) {
				UserManagerImpl.this.callback = callback;
			}
		};
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(httpURL, params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int res =0;
				try {
					res = response.getInt("ret");
				if(res==0) {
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
					user.setCustomerId(userJson.getInt("customer_id"));
					user.setMcuServerurl(userJson.getString("mcu_addr"));
					user.setAccessKey(userJson.getString("access_key"));
					user.setSecretKey(userJson.getString("secret_key"));
					callback.onSuccess(user);
				}else {
					callback.onFailed(res);
				}
				
				}catch (Exception e) {
					callback.onException(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
	
			public void onFailure(	int statusCode,	Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				callback.onException(throwable);
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				callback.onException(throwable);
			}
		});
		return userRequest;
	}

	public InvocationFuture<String> updateMcuRoomId(String userId,String mcuRoomId){
		String queryStr = "?id="+userId+"&mcu_room_id="+mcuRoomId;
		String httpURL = restLiveServerURL+"/avd_liveweb_api/user/updatemcuroomid/"+queryStr;
		Log.i("UserServiceImpl", "updateMcuRoomId url:"+httpURL);
		final InvocationFuture<String> userRequest = new InvocationFuture<String>() {
			@Override
			public void setCallback(RequestCallback<String> callback) {
				UserManagerImpl.this.updateCallback = callback;
			}
		};
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(httpURL, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int res =0;
				String msg = "";
				try {
					res = response.getInt("ret");
				if(res==0) {
					msg = response.getString("msg");
					updateCallback.onSuccess(msg);
				}else {
					updateCallback.onFailed(res);
				}
				
				}catch (Exception e) {
					updateCallback.onException(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
	
			public void onFailure(	int statusCode,	Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				updateCallback.onException(throwable);
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				updateCallback.onException(throwable);
			}
		});
		return userRequest;
	}
	
	public static void main(String[] args) {
		String name 		=  "test1";
		String password  =  "test1";
		UserManagerImpl userServiceImpl = new UserManagerImpl();
		userServiceImpl.login(name, password).setCallback(new RequestCallback<User>() {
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
