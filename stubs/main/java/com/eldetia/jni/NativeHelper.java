package com.eldetia.jni;

import android.util.Log;

import com.jalritec.blepiano.ConnectorListener;

/**
 * Stand-in for the Java side of the native game's library, which is not rebuilt here. It only
 * logs what the game would be told: that the sounds are loaded, and the piano's connection state.
 */
public class NativeHelper implements ConnectorListener {

	private static final String TAG = "NativeHelper";
	private static NativeHelper sInstance;

	private NativeHelper() {
	}

	public static synchronized NativeHelper getInstance() {
		if (sInstance == null) {
			sInstance = new NativeHelper();
		}
		return sInstance;
	}

	public void onLoadedVedio(int state) {
		Log.i(TAG, "onLoadedVedio " + state);
	}

	@Override
	public void onJConnected() {
		Log.i(TAG, "onJConnected");
	}

	@Override
	public void onJDisconnected(int error) {
		Log.i(TAG, "onJDisconnected " + error);
	}
}
