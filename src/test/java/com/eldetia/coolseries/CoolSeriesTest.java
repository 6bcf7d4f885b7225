package com.eldetia.coolseries;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldetia.TestHost;
import com.eldetia.sound.RecordingSoundPool;
import com.jalritec.blepiano.BluetoothDeviceDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSoundPool.class)
public class CoolSeriesTest {

	@Before
	public void setUp() {
		TestHost.newProcess();
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@Test
	public void startLoadsTheSoundsBehindADialogAndOpensThePianoDialog() {
		RecordingSoundPool.hold();
		Robolectric.buildActivity(CoolSeries.class).setup();
		ProgressDialog loading = null;
		BluetoothDeviceDialog piano = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				loading = (ProgressDialog) dialog;
			} else if (dialog instanceof BluetoothDeviceDialog) {
				piano = (BluetoothDeviceDialog) dialog;
			}
			System.out.println(dialog.getClass().getSimpleName() + ":" + shows(dialog.getWindow().getDecorView()));
		}
		assertTrue(loading != null && loading.isShowing() && piano != null && piano.isShowing());
		RecordingSoundPool.letLoad();
		final ProgressDialog shown = loading;
		TestHost.until(() -> !shown.isShowing());
	}

	/** The texts that a view shows. */
	private static String shows(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return " [" + ((TextView) view).getText() + "]";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(shows(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}
