package com.weibo.sdk.android.api;

import android.util.Log;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Stand-in for the Weibo posting service, which is not rebuilt here and is not reached over the
 * network. Like the service it answers on a thread of its own: it refuses a missing or expired
 * token, an empty text and, for upload, a picture that can't be read; otherwise it answers with
 * what was posted.
 */
public class StatusesAPI {

	private static final String TAG = "StatusesAPI";
	private final Oauth2AccessToken mToken;

	public StatusesAPI(Oauth2AccessToken token) {
		mToken = token;
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		post(content, null, lat, lon, listener);
	}

	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		post(content, new File(file), lat, lon, listener);
	}

	private void post(final String content, final File pic, final String lat, final String lon, final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mToken == null || !mToken.isSessionValid()) {
						throw new WeiboException("expired_token");
					}
					if (content == null || content.length() == 0) {
						throw new WeiboException("content is null");
					}
					JSONObject status = new JSONObject();
					status.put("text", content);
					status.put("lat", lat);
					status.put("long", lon);
					if (pic != null) {
						if (!pic.isFile() || !pic.canRead()) {
							throw new WeiboException("file not found: " + pic);
						}
						status.put("pic", new JSONObject().put("name", pic.getName()).put("size", pic.length()));
					}
					Log.i(TAG, status.toString());
					listener.onComplete(status.toString());
				} catch (WeiboException e) {
					Log.i(TAG, "refused: " + e.getMessage());
					listener.onError(e);
				} catch (JSONException e) {
					listener.onError(new WeiboException(e.getMessage()));
				}
			}
		}).start();
	}
}
