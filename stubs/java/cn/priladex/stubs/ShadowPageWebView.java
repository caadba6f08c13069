// Stand-in for the device's WebView engine on the Robolectric host: loadUrl fetches the page in
// the background (nothing is rendered) and then reports onPageFinished on the main thread, as a
// device's WebView does whether or not the load succeeded.
package cn.priladex.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
	@RealObject
	private WebView webView;

	@Implementation
	@Override
	protected void loadUrl(final String url) {
		super.loadUrl(url);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					try (InputStream in = connection.getInputStream()) {
						in.readAllBytes();
					}
				} catch (Exception e) {
					// the page fails to load; the WebView still finishes it
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						WebViewClient client = getWebViewClient();
						if (client != null) {
							client.onPageFinished(webView, url);
						}
					}
				});
			}
		}).start();
	}
}
