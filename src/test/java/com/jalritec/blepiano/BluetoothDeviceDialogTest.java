/*
 * Drives the app's Bluetooth device dialog under Robolectric. Each test starts the CoolSeries
 * activity and takes the BluetoothDeviceDialog from the shown dialogs. It then feeds discovery
 * broadcasts and talks to a TestPiano, whose Robolectric socket plays the device. What the game is
 * told is read back from log entries under the NativeHelper tag, and played sounds from the
 * RecordingSoundPool shadow. setUp must come before start, because building TestPiano turns the
 * adapter on, and a test can only turn it off between the two.
 */
package com.jalritec.blepiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldetia.TestHost;
import com.eldetia.coolbass.R;
import com.eldetia.coolseries.CoolSeries;
import com.eldetia.sound.RecordingSoundPool;
import com.welranix.piano.TestPiano;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSoundPool.class)
public class BluetoothDeviceDialogTest {

	/**
	 * A second address, so that discovery can hold two distinct devices next to TestPiano.MAC.
	 */
	private static final String OTHER_MAC = "00:11:22:33:CC:DD";

	private TestPiano piano;
	private CoolSeries activity;
	private BluetoothDeviceDialog dialog;

	@Before
	public void setUp() throws IOException {
		TestHost.newProcess();
		RecordingSoundPool.hold();
		RecordingSoundPool.letLoad();
		// TestPiano's constructor enables the default adapter, so the activity opened later finds
		// Bluetooth on.
		piano = new TestPiano();
	}

	/** Starts the app, which shows the dialog. */
	private void start() {
		activity = Robolectric.buildActivity(CoolSeries.class).setup().get();
		// If more than one BluetoothDeviceDialog was shown, the last one is kept; if none was,
		// dialog stays null and every view lookup throws.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof BluetoothDeviceDialog) {
				dialog = (BluetoothDeviceDialog) shown;
			}
		}
	}

	private void found(String name, String mac) {
		// The same MAC always maps to the same remote device, which is how a repeated broadcast
		// can be recognised as one device.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName(name);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Broadcasts are delivered on the main looper, so it is idled to run the receiver before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finished() {
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return dialog.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void connect() {
		dialog.connectMac(TestPiano.MAC, TestPiano.NAME);
		// Waits, rather than asserting at once, until the dialog reports the connection.
		TestHost.until(() -> dialog.isConnected());
	}

	private static boolean gameHeard(String event) {
		// Matches a substring of all entries under the tag, so a longer event text that begins
		// with the given one also counts.
		return ShadowLog.getLogsForTag("NativeHelper").toString().contains(event);
	}

	@Test
	public void discoveryListsEachPianoOnceAndARescanStartsAnew() {
		start();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// The same MAC found twice plus one other MAC must give two rows, not three.
		found("Piano", TestPiano.MAC);
		found("Piano", TestPiano.MAC);
		found("Other", OTHER_MAC);
		ListView list = (ListView) view(R.id.new_devices);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("搜索到2个设备", text(R.id.title_new_devices));
		finished();
		// Once discovery has finished with devices listed, the scan button and list stay visible
		// and the empty layout is hidden.
		assertEquals(View.VISIBLE, view(R.id.button_scan).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.device_scan).getVisibility());
		assertEquals(View.GONE, view(R.id.empty_layout).getVisibility());

		// A rescan empties the list before discovery restarts; when that discovery then finds
		// nothing, the empty layout appears.
		view(R.id.button_scan).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		finished();
		assertEquals(View.VISIBLE, view(R.id.empty_layout).getVisibility());
	}

	@Test
	public void aRescanThatCannotStartLeavesNoStaleRows() {
		start();
		found("Piano", TestPiano.MAC);
		finished();
		ListView list = (ListView) view(R.id.new_devices);
		// populateItems builds child views from the adapter, so getChildCount shows the rows
		// actually on screen, both before and after the rescan that cannot start with the adapter
		// off.
		shadowOf(list).populateItems();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		view(R.id.button_scan).performClick();
		shadowOf(list).populateItems();
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void withBluetoothOffTheDialogAsksToEnableItAndDoesNotScan() {
		// Turned off before start, so the dialog sees Bluetooth off on opening; the enable request
		// is only recorded by the shadow activity, not shown.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		start();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
		// Scanning from the empty layout must not start discovery while the adapter is off.
		view(R.id.button_scan_empty).performClick();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void tappingAPianoConnectsItShowsItsOctavesAndDisconnectClearsIt() throws IOException {
		start();
		found(TestPiano.NAME, TestPiano.MAC);
		ListView list = (ListView) view(R.id.new_devices);
		shadowOf(list).populateItems();
		// Row 0 is the only device found, the test piano.
		shadowOf(list).performItemClick(0);
		TestHost.until(() -> dialog.isConnected());
		assertTrue(gameHeard("onJConnected"));
		// A successful connection stores both the piano's address and name through PianoMacKeeper;
		// disconnecting clears the address again.
		assertEquals(TestPiano.MAC, PianoMacKeeper.getPianoMac(activity));
		assertEquals(TestPiano.NAME, PianoMacKeeper.getPianoName(activity));

		// The dialog asks for the key count, and the piano answers 88 keys.
		piano.awaitWritten("820000000000");
		// 88 is sent as the third byte, and getTotalKeyNum must return it unchanged.
		piano.send(0x82, 0x00, 88);
		TestHost.until(() -> "琴键:7个八度".equals(text(R.id.device_info_num)));
		assertEquals(View.VISIBLE, view(R.id.device_info).getVisibility());
		assertEquals(88, dialog.getTotalKeyNum());

		view(R.id.btn_disconnect).performClick();
		assertFalse(dialog.isConnected());
		assertFalse(piano.isConnected());
		assertNull(PianoMacKeeper.getPianoMac(activity));
	}

	@Test
	public void aFailedOrLostConnectionTellsTheGameWhy() throws IOException {
		start();
		// A saved MAC is there so that the failed connect can be seen removing it.
		PianoMacKeeper.savePianoMac(activity, TestPiano.MAC);
		piano.refuse();
		dialog.connectMac(TestPiano.MAC, TestPiano.NAME);
		// The game gets the ordinal of the error type, so the log text ends with that number.
		TestHost.until(() -> gameHeard("onJDisconnected " + BluetoothDeviceDialog.ErrorType.MidiPianoErrorConnectFail.ordinal()));
		assertNull(PianoMacKeeper.getPianoMac(activity));

		// refuse closed the old socket; renew makes a fresh one so this connect can succeed.
		piano.renew();
		connect();
		// Closing the input feeder ends the read while connected, which is reported with the
		// disconnect error rather than the connect error.
		piano.drop();
		TestHost.until(() -> gameHeard("onJDisconnected " + BluetoothDeviceDialog.ErrorType.MidiPianoErrorDisconnect.ordinal()));
		assertFalse(dialog.isConnected());
	}

	@Test
	public void lightsAndReadsReachThePianoAndPauseHoldsSingleLightsBack() {
		start();
		// A delta of zero means the value must be exactly 0.025f.
		assertEquals(0.025f, dialog.standardWaterflowLightOnTime(), 0f);
		connect();
		String sent = "820000000000";
		piano.awaitWritten(sent);
		dialog.writeLightOn(60, true);
		dialog.writeLightOn(60, false);
		dialog.writeAllLightOn(true);
		dialog.readPitchValue();
		dialog.readModValue();
		// Each call writes one three-byte message in call order: light on and off for key 60
		// (0x3c), all lights on, then the pitch and modulation reads.
		sent += "3c7f01" + "3c0000" + "830100" + "e00000" + "b00000";
		piano.awaitWritten(sent);

		dialog.pause();
		dialog.writeLightOn(61, true);
		dialog.writeAllLightOn(true);
		// While paused, the single light for key 61 is not written; pause itself writes 830000,
		// and the all-lights call still writes 830100.
		sent += "830000" + "830100";
		piano.awaitWritten(sent);
		dialog.resume();
		dialog.writeLightOn(61, true);
		// After resume the same single-light call goes out, for key 61 (0x3d).
		piano.awaitWritten(sent + "3d7f01");
	}

	@Test
	public void aKeyPressedOnThePianoPlaysItsKeyboardNote() throws IOException {
		start();
		// Key presses are only checked once the recorded loads reach the count this test expects.
		TestHost.until(() -> RecordingSoundPool.loaded.size() == 233);
		connect();
		// Key 0x3C (60), strength 0x64 (100), last byte 1 for a press.
		piano.send(0x3C, 0x64, 0x01);
		TestHost.until(() -> RecordingSoundPool.played.size() == 1);
		// MIDI key 60 is the engine's note 40, the 40th sample; strength 100 of 127 is its volume.
		assertEquals(40, (int) RecordingSoundPool.played.get(0));
		// A release plays nothing, nor a press while paused; the mode message behind them marks
		// when both were handled.
		dialog.pause();
		// Nine bytes in one write, three messages: the release of key 60, a press of key 61 while
		// paused, and F5 01 01, a mode message.
		piano.send(0x3C, 0x00, 0x00, 0x3D, 0x64, 0x01, 0xF5, 0x01, 0x01);
		// The mode message is the last of the three, so once its log entry appears the two key
		// messages before it have been handled.
		TestHost.until(() -> ShadowLog.getLogsForTag("WelraNixPiano").toString().contains("mode true"));
		dialog.resume();
		piano.send(0x3E, 0x7F, 0x01);
		TestHost.until(() -> RecordingSoundPool.played.size() == 2);
		// Key 0x3E (62) gives sample 42, and that is the second sound played, so neither the
		// release nor the paused press played anything.
		assertEquals(42, (int) RecordingSoundPool.played.get(1));
	}
}
