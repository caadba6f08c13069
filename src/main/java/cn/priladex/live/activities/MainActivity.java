/*
 * Home screen that lists the live rooms of the logged-in user's customer. onCreate first checks
 * that LiveApplication holds a user with an id or a name. If it doesn't, it logs out of NIM and
 * switches to LoginActivity; after that check it queries up to ten rooms through RoomManagerImpl.
 * The query reply fills roomList and puts a new ListAdapter on it, and refresh clears the list and
 * queries again. Buttons open BeginLiveActivity, or log out of NIM and the app and return to
 * login.
 */
package cn.priladex.live.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.priladex.live.LiveApplication;
import cn.priladex.live.R;
import cn.priladex.live.managers.RequestCallback;
import cn.priladex.live.managers.impl.RoomManagerImpl;
import cn.priladex.live.models.Room;
import cn.priladex.live.models.User;
import cn.priladex.live.views.adapters.ListAdapter;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {
	private static final String TAG = MainActivity.class.getSimpleName();

	private ImageView refreshImg;
	private ImageView beginLiveImg;
	private ImageView logoutImg;
	private ListView liveList;
	private ListAdapter adapter;

	/**
	 * Context given to the ListAdapter; loadRoomList sets it before the query so the reply can use
	 * it.
	 */
	private Context _this;
	/**
	 * The adapter is built on this same list object, so clearing it and calling
	 * notifyDataSetChanged empties the view.
	 */
	private List<Room> roomList = new ArrayList<Room>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// refresh
		refreshImg = (ImageView) findViewById(R.id.refresh);
		refreshImg.setOnClickListener(this);

		// beginLive
		beginLiveImg = (ImageView) findViewById(R.id.beginLive);
		beginLiveImg.setOnClickListener(this);

		// logout
		logoutImg = (ImageView) findViewById(R.id.logout);
		logoutImg.setOnClickListener(this);

		// liveList
		liveList = (ListView) findViewById(R.id.liveList);
		// 检测登录
		this.checkoutLogin();
		// 频道列表
		loadRoomList();
	}

	private void checkoutLogin() {
		User user = LiveApplication.getApplication().getLoginUser();
		// Only a missing user, or one whose id and name are both empty, counts as logged out; an
		// empty id with a non-empty name stays.
		if (user == null || (TextUtils.isEmpty(user.getId()) && TextUtils.isEmpty(user.getName()))) {
			NIMClient.getService(AuthService.class).logout();
			Intent myIntent = new Intent();
			myIntent.setClass(this, LoginActivity.class);
			startActivity(myIntent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (R.id.refresh == v.getId()) {
			// The adapter always exists when the list has entries, because only the query reply
			// fills the list and it creates the adapter at the same time.
			if (roomList != null && roomList.size() > 0) {
				roomList.clear();
				adapter.notifyDataSetChanged();
			}
			loadRoomList();
		} else if (R.id.beginLive == v.getId()) {
			Intent myIntent = new Intent();
			myIntent.setClass(this, BeginLiveActivity.class);
			startActivity(myIntent);
		} else if (R.id.logout == v.getId()) {
			// Logs out of NIM as well as the app before going back to the login screen.
			NIMClient.getService(AuthService.class).logout();
			LiveApplication.getApplication().logout();
			Intent myIntent = new Intent();
			myIntent.setClass(this, LoginActivity.class);
			startActivity(myIntent);
			finish();
		}
	}

	private void loadRoomList() {
		_this = this;
		// 加载频道列表
		int size = 10;
		User loginUser = LiveApplication.getApplication().getLoginUser();
		// not logged in: checkoutLogin has already sent the user to the login screen
		if (loginUser == null) {
			return;
		}
		int customerId = loginUser.getCustomerId();
		RoomManagerImpl roomManagerImpl = new RoomManagerImpl();
		roomManagerImpl.query(size, customerId).setCallback(new RequestCallback<List<Room>>() {
			@Override
			public void onSuccess(List<Room> roomList) {
				// the reply replaces the list, also when an earlier query was still pending
				MainActivity.this.roomList.clear();
				// Entries are copied into the field rather than keeping the reply list, because
				// the adapter is built on the field.
				for (int i = 0; i < roomList.size(); i++) {
					Room room = roomList.get(i);
					MainActivity.this.roomList.add(room);
				}
				// Each reply makes a new adapter instead of notifying the old one.
				adapter = new ListAdapter(_this, MainActivity.this.roomList);
				liveList.setAdapter(adapter);
			}

			@Override
			public void onFailed(int code) {
				// Failures are only logged, so after a refresh the list stays empty.
				Log.e(TAG, "roomServiceImpl.query.onFailed,code:" + code);
			}

			@Override
			public void onException(Throwable exception) {
				Log.e(TAG, "roomServiceImpl.query.onException,exception:" + exception);
			}
		});
	}

	// 两次返回键后退
	private long exitTime = 0;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Same double-press rule as the login screen: a second press within 2000 ms of the
			// toast finishes the activity.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
