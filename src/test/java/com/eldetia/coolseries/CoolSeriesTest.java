/*
 * Starts the launcher activity under Robolectric with the recording sound pool and checks what it
 * opens at once: the loading dialog for the samples, the piano dialog, and a reconnect to a piano
 * saved by an earlier run. Each test begins as a fresh process with a new test piano.
 */
package com.eldetia.coolseries;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldetia.TestHost;
import com.eldetia.sound.RecordingSoundPool;
import com.jalritec.blepiano.BluetoothDeviceDialog;
import com.jalritec.blepiano.PianoMacKeeper;
import com.welranix.piano.TestPiano;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSoundPool.class)
public class CoolSeriesTest {

	private TestPiano piano;

	@Before
	public void setUp() throws IOException {
		TestHost.newProcess();
		piano = new TestPiano();
	}

	@Test
	public void startLoadsTheSoundsBehindADialogAndOpensThePianoDialog() {
		// Holding the loads keeps the loading dialog up long enough to find it among the shown
		// dialogs.
		RecordingSoundPool.hold();
		Robolectric.buildActivity(CoolSeries.class).setup();
		ProgressDialog loading = null;
		// This local shadows the TestPiano field, which this test does not use.
		BluetoothDeviceDialog piano = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				loading = (ProgressDialog) dialog;
			} else if (dialog instanceof BluetoothDeviceDialog) {
				piano = (BluetoothDeviceDialog) dialog;
			}
			// Prints each dialog's visible texts only to help read a failing run; nothing is
			// asserted on it.
			System.out.println(dialog.getClass().getSimpleName() + ":" + shows(dialog.getWindow().getDecorView()));
		}
		assertTrue(loading != null && loading.isShowing() && piano != null && piano.isShowing());
		RecordingSoundPool.letLoad();
		final ProgressDialog shown = loading;
		// Once the loads are let through, the dialog must close by itself.
		TestHost.until(() -> !shown.isShowing());
	}

	@Test
	public void startConnectsTheSavedPianoAgain() {
		PianoMacKeeper.savePianoMac(RuntimeEnvironment.getApplication(), TestPiano.MAC);
		PianoMacKeeper.savePianoName(RuntimeEnvironment.getApplication(), TestPiano.NAME);
		Robolectric.buildActivity(CoolSeries.class).setup();
		// The connect runs on its own thread, so the main looper is pumped until the test piano
		// sees it.
		TestHost.until(() -> piano.isConnected());
		// Once connected, the dialog asks the piano for its key count.
		piano.awaitWritten("820000000000");
	}

	/** The texts that a view shows. */
	private static String shows(View view) {
		// An invisible or gone view hides its whole subtree; a TextView, buttons included, returns
		// its text without descending; a group joins its children's results, so a layout with
		// visible labels A and B gives " [A] [B]".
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
