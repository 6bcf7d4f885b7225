package com.eldetia.coolseries;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.eldetia.jni.NativeHelper;
import com.eldetia.sound.SoundEngine;
import com.jalritec.blepiano.BluetoothDeviceDialog;
import com.jalritec.blepiano.PianoMacKeeper;
import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * The launcher activity: loads the sounds and opens the piano dialog. The native game's scenes
 * run on top of it and set accessToken once the player has signed in to Weibo.
 */
public class CoolSeries extends Activity {

	public static Oauth2AccessToken accessToken;

	private BluetoothDeviceDialog mDeviceDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new SoundEngine(this, this);
		SoundEngine.loadSoundEffects();
		SoundEngine.showLoadingWhileLoadSound();

		mDeviceDialog = new BluetoothDeviceDialog(this, this, NativeHelper.getInstance());
		mDeviceDialog.show();
		String mac = PianoMacKeeper.getPianoMac(this);
		if (!TextUtils.isEmpty(mac)) {
			mDeviceDialog.connectMac(mac, PianoMacKeeper.getPianoName(this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDeviceDialog.resume();
	}

	@Override
	protected void onPause() {
		mDeviceDialog.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mDeviceDialog.onDestroy();
		super.onDestroy();
	}
}
