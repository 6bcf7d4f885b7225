package com.weibo.sdk.android;

/**
 * Stand-in for the Weibo SDK's access token; the Weibo sign-in is not rebuilt here. A token and
 * the time, in milliseconds, at which it expires.
 */
public class Oauth2AccessToken {

	private final String mToken;
	private final long mExpiresTime;

	public Oauth2AccessToken(String token, long expiresTime) {
		mToken = token;
		mExpiresTime = expiresTime;
	}

	public boolean isSessionValid() {
		return mToken != null && mToken.length() > 0 && System.currentTimeMillis() < mExpiresTime;
	}
}
