/*
 * Checks app start without the server: with fresh settings MainActivity finishes at once and
 * LoginActivity follows, and SettingActivity shows the default REST server URL and saves an edit
 * when it pauses.
 */
package cn.priladex.live;

import android.widget.EditText;

import cn.priladex.live.activities.LoginActivity;
import cn.priladex.live.activities.MainActivity;
import cn.priladex.live.activities.SettingActivity;
import cn.priladex.live.utils.LiveSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		Jobs.freshSettings();
	}

	@Test
	public void launcherLeadsToLoginWhenNobodyIsLoggedIn() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		LoginActivity login = Jobs.next(LoginActivity.class);
		assertTrue(login.findViewById(R.id.login_button).isShown());
	}

	@Test
	public void settingShowsAndSavesTheRestServerUrl() {
		ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
		EditText url = setting.get().findViewById(R.id.id_restserverurl);
		// This is the URL that fresh settings show.
		assertEquals("rest.example:22222", url.getText().toString());
		url.setText("127.0.0.1:9999");
		// Pausing and stopping must save the field; no save control is clicked.
		setting.pause().stop();
		assertEquals("127.0.0.1:9999", LiveSetting.getInstance().getRestServerUrl());
	}
}
