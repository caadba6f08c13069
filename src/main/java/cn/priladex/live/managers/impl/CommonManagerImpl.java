package cn.priladex.live.managers.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.priladex.live.managers.InvocationFuture;
import cn.priladex.live.managers.RequestCallback;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import org.apache.http.Header;

public class CommonManagerImpl {

	private RequestCallback<Bitmap> callback;

	public InvocationFuture<Bitmap> getImageByUrl(String urlPath) {
		InvocationFuture<Bitmap> imageRequest = new InvocationFuture<Bitmap>() {

			@Override
			public void setCallback(RequestCallback<Bitmap> callback) {
				CommonManagerImpl.this.callback = callback;
			}

		};
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(urlPath, new BinaryHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				try {
					if (binaryData.length != 0) {
						Bitmap bm = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
						CommonManagerImpl.this.callback.onSuccess(bm);
					} else {
						CommonManagerImpl.this.callback.onFailed(-1);
					}
				} catch (Exception e) {
					CommonManagerImpl.this.callback.onException(e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				CommonManagerImpl.this.callback.onException(error);
			}

		});
		return imageRequest;
	}

}
