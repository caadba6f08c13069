/*
 * Login screen that fills in the saved user name and password, checks that neither is empty, and
 * sends them to UserManagerImpl. On success it stores the returned user in LiveApplication and
 * saves the typed credentials. It then starts AVDEngine with the user's server URL and keys, sets
 * the engine's user info, and logs into ImManager with this activity as the IM callback target.
 * Failures only show a toast. A button opens SettingActivity, and back must be pressed twice to
 * leave.
 */
package cn.priladex.live.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.priladex.avd.AVDEngine;
import cn.priladex.im.ImManager;
import cn.priladex.live.LiveApplication;
import cn.priladex.live.R;
import cn.priladex.live.managers.RequestCallback;
import cn.priladex.live.managers.impl.UserManagerImpl;
import cn.priladex.live.models.User;
import cn.priladex.live.utils.LiveSetting;
import cn.priladex.live.utils.ToastUtil;

public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = LoginActivity.class.getSimpleName();
	private AutoCompleteTextView userNameActxt;
	private EditText passwordEdt;
	private Button loginBtn;
	private ImageButton settingIbtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		userNameActxt = (AutoCompleteTextView) findViewById(R.id.userName);
		passwordEdt = (EditText) findViewById(R.id.password);
		// The fields are filled from LiveSetting, which the success path below writes, so the last
		// successful login is shown again.
		userNameActxt.setText(LiveSetting.getInstance().getUserName());
		passwordEdt.setText(LiveSetting.getInstance().getUserPassword());
		settingIbtn = (ImageButton) findViewById(R.id.id_setting);
		settingIbtn.setOnClickListener(this);
		loginBtn = (Button) findViewById(R.id.login_button);
		loginBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (R.id.id_setting == v.getId()) {
			Intent myIntent = new Intent();
			myIntent.setClass(this, SettingActivity.class);
			startActivity(myIntent);
		} else if (R.id.login_button == v.getId()) {
			toLogin();
		}
	}

	private void toLogin() {
		// Old errors are cleared first, so after this attempt only the current problems are
		// flagged.
		userNameActxt.setError(null);
		passwordEdt.setError(null);

		boolean checkout = true;
		String userName = userNameActxt.getText().toString();
		String password = passwordEdt.getText().toString();
		// Both checks run even when the first fails, so an empty name and an empty password are
		// flagged together; isEmpty treats only null or zero length as empty, so whitespace
		// passes.
		if (TextUtils.isEmpty(userName)) {
			userNameActxt.setError(getString(R.string.error_field_required));
			checkout = false;
		}
		if (TextUtils.isEmpty(password)) {
			passwordEdt.setError(getString(R.string.error_invalid_password));
			checkout = false;
		}
		if (checkout)
			this.loginManager(userName, password);
	}

	private void loginManager(String userName, String password) {
		UserManagerImpl userManagerImpl = new UserManagerImpl();
		// The request is asynchronous: the callback is attached to the returned future and runs
		// later, and no code after this call waits for it.
		userManagerImpl.login(userName, password).setCallback(new RequestCallback<User>() {
			@Override
			public void onSuccess(User user) {
				Log.i(TAG, "loginManager(),onSuccess");
				// The user is stored in LiveApplication, where MainActivity's login check reads it
				// back.
				LiveApplication.getApplication().saveLoginUser(user.getId(), user.getName(), user.getsId(),
						user.getMcuRoomId(), user.getRtmpAddr(), user.getHlsAddr(), user.getCustomerId(),
						user.getServerAdminAddr(), user.getMcuServerurl(), user.getAccessKey(), user.getSecretKey());

				// save login Setting
				LiveSetting.getInstance().saveUserName(userNameActxt.getText().toString());
				LiveSetting.getInstance().saveUserPassword(passwordEdt.getText().toString());
				LiveSetting.getInstance().saveCommit();

				// avd init
				AVDEngine.instance().init(getApplicationContext(), LiveApplication.getApplication().avdengine_listener,
						user.getMcuServerurl(), user.getAccessKey(), user.getSecretKey());
				// avd set user's info
				cn.priladex.avd.User avdUser = new cn.priladex.avd.User(user.getId(), user.getName(), "");
				// The return code is only logged, so no result value stops the IM login below.
				int userInfoReturn = AVDEngine.instance().setUserInfo(avdUser);
				Log.i(TAG, "AVDEngine,setUserInfo Return:" + userInfoReturn);

				// im init
				ImManager.getInstance().setImCallbackActivity(LoginActivity.this);
				// The IM account id and token come from the same User as the AVD data, not from
				// the typed credentials.
				ImManager.getInstance().Login(user.getAccId(), user.getTocken());
			}

			@Override
			public void onFailed(int code) {
				Log.i(TAG, "loginManager(),onFailed");
				// The failure code is not shown; the user sees only the generic login_exception
				// text.
				ToastUtil.showToast(getApplicationContext(), R.string.login_exception);
			}

			@Override
			public void onException(Throwable exception) {
				Log.i(TAG, "loginManager(),onException");
				// The exception is appended through its toString form after the same generic
				// message.
				ToastUtil.showToast(getApplicationContext().getString(R.string.login_exception) + ",exception:"
						+ exception);
			}
		});
	}

	// 两次返回键后退
	private long exitTime = 0;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Example: a press at 5000 ms shows the toast and sets exitTime to 5000; a press at
			// 6500 gives 1500, which is not over 2000, so the activity finishes.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			result = true;
		} else {
			// Other keys, and back events that are not ACTION_DOWN, get the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
