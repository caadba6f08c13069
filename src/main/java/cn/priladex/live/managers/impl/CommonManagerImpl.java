/*
 * Downloads an image over HTTP and hands it to a callback as a Bitmap. getImageByUrl starts the
 * asynchronous GET at once and returns a future whose only job is to hold the callback. The
 * response handler reads that field later, so setCallback must be called before the response
 * arrives.
 */
package cn.priladex.live.managers.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.priladex.live.managers.InvocationFuture;
import cn.priladex.live.managers.RequestCallback;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import org.apache.http.Header;

public class CommonManagerImpl {

	public InvocationFuture<Bitmap> getImageByUrl(String urlPath) {
		final var imageRequest = new InvocationFuture<Bitmap>() {
			RequestCallback<Bitmap> callback;

			@Override
			public void setCallback(RequestCallback<Bitmap> callback) {
				this.callback = callback;
			}

		};
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(urlPath, new BinaryHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				try {
					// An empty body is reported as onFailed(-1) without being decoded.
					if (binaryData.length != 0) {
						// BitmapFactory returns null when the bytes are not a decodable image, and
						// that null is passed on as the result.
						Bitmap bm = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
						imageRequest.callback.onSuccess(bm);
					} else {
						imageRequest.callback.onFailed(-1);
					}
				} catch (Exception e) {
					// Any exception from decoding or from the callback itself ends up here.
					imageRequest.callback.onException(e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				// HTTP errors go to onException, not onFailed, and the status code is dropped.
				imageRequest.callback.onException(error);
			}

		});
		return imageRequest;
	}

}
