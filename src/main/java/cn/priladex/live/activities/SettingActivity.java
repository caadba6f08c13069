/*
 * Edits the REST server URL kept in LiveSetting: it is loaded into the text field on create and
 * written back when the screen stops.
 */
package cn.priladex.live.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import cn.priladex.live.R;
import cn.priladex.live.utils.LiveSetting;

public class SettingActivity extends Activity {
	private static final String TAG = SettingActivity.class.getSimpleName();

	private EditText restServerUrlEdt;
	/**
	 * Value last loaded or saved; onStop compares against it so an unchanged URL is not saved
	 * again.
	 */
	private String restServerUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		restServerUrlEdt = (EditText) findViewById(R.id.id_restserverurl);
		// 读取保存设置
		restServerUrl = LiveSetting.getInstance().getRestServerUrl();
		restServerUrlEdt.setText(restServerUrl);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 保存设置
		if (!restServerUrl.equals(restServerUrlEdt.getText().toString())) {
			restServerUrl = restServerUrlEdt.getText().toString();
			LiveSetting.getInstance().saveRestServerUrl(restServerUrl);
		}
		// saveCommit runs on every stop, whether or not the URL changed.
		LiveSetting.getInstance().saveCommit();
	}

}
