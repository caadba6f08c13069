/*
 * Base for tests that need the HTTP server. Before each test it resets settings, starts
 * StandInServer on a free port and points the app's REST setting and the nim.server system
 * property at it; after each test it stops the server and clears that property. Subclasses log in
 * through the UI with loginAs and read server JSON with get, or with web under the live API
 * prefix.
 */
package cn.priladex.live;

import android.widget.EditText;

import cn.priladex.live.activities.LoginActivity;
import cn.priladex.live.activities.MainActivity;
import cn.priladex.live.utils.LiveSetting;
import cn.priladex.stubs.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;

/** The jobs that run against the stand-in server, started in-process on a free port. */
public abstract class ServerJobs {
	protected StandInServer server;
	protected String host;

	@Before
	public void startServer() throws Exception {
		Jobs.freshSettings();
		// Port 0 lets the system pick a free port; host is then the loopback address and that
		// port, with no scheme.
		server = StandInServer.start(0);
		host = InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort();
		System.setProperty("nim.server", host);
		LiveSetting.getInstance().saveRestServerUrl(host);
		LiveSetting.getInstance().saveCommit();
		// the application's start shows ImManager's init toast
		ShadowToast.reset();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("nim.server");
	}

	/** Logs in through LoginActivity and returns the MainActivity it opens. */
	protected MainActivity loginAs(String name, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userName)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		Jobs.waitUntil(login::isFinishing);
		return Jobs.next(MainActivity.class);
	}

	/** GETs a path of the server and reads its JSON answer. */
	protected JSONObject get(String path) {
		// Any failure, such as an HTTP error status or an answer that is not JSON, becomes an
		// AssertionError, so the test fails at the call.
		try (InputStream in = new URL("http://" + host + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** GETs a path of the live web API. */
	protected JSONObject web(String path) {
		return get("/avd_liveweb_api" + path);
	}
}
