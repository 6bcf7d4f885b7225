package com.weibo.sdk.android;

/**
 * Stand-in for the Weibo SDK's error: what the posting service refused.
 */
public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
