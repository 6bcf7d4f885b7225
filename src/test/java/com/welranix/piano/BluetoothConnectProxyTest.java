/*
 * Tests BluetoothConnectProxy on its own, against the TestPiano socket. One Listener records every
 * connection and piano event as a short string in heard; tests then compare that list or wait on
 * its size. Outgoing commands are checked as hex of all bytes the piano has read since its socket
 * was last renewed. The activation test points the app at a local ActivationServer through
 * manifest metadata and a swapped default SSL socket factory. It restores the factory afterwards.
 */
package com.welranix.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.eldetia.TestHost;
import com.welranix.piano.util.LEDType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectProxyTest {

	private static final String MAC = TestPiano.MAC;

	/** What the app's listeners hear, in order. */
	private final List<String> heard = new ArrayList<String>();
	private BluetoothConnectProxy proxy;
	private TestPiano piano;

	@Before
	public void setUp() throws IOException {
		TestHost.newProcess();
		piano = new TestPiano();
		// Both listener roles go to the same Listener object, so connection and piano events land
		// in one ordered list.
		proxy = BluetoothConnectProxy.getConnectProxyInstance(RuntimeEnvironment.getApplication());
		Listener listener = new Listener();
		proxy.setConnectListener(listener);
		proxy.setOnPianoEventListener(listener);
	}

	private void connect() {
		// Counts earlier connected entries first, so connect also works after a reconnect, when
		// one such entry is already in heard.
		final int connections = count("connected Piano " + MAC);
		proxy.connectDevice(MAC);
		TestHost.until(() -> count("connected Piano " + MAC) == connections + 1);
	}

	private int count(String event) {
		int n = 0;
		for (String e : heard) {
			// Exact equality, so "connecting" entries are not counted as "connected".
			n += e.equals(event) ? 1 : 0;
		}
		return n;
	}

	/** Sends bytes from the piano and waits for the events that they make. */
	private void play(int events, int... bytes) throws IOException {
		// The target size is fixed before the bytes go out, so events that arrive at once are not
		// missed; only the count is checked here, the contents by the caller.
		final int expected = heard.size() + events;
		piano.send(bytes);
		TestHost.until(() -> heard.size() == expected);
	}

	@Test
	public void aConnectedPianosBytesReachTheListenerAsEvents() throws IOException {
		connect();
		// Connecting is always heard before connected, and nothing else in between.
		assertEquals(Arrays.asList("connecting Piano " + MAC, "connected Piano " + MAC), heard);
		// Strength 0xF0 is expected as 240, passed on as sent.
		play(1, 0x3C, 0xF0, 0x01);
		// The expected 8192 equals 0x40 times 128 plus 0x00.
		play(1, 0xE0, 0x00, 0x40);
		play(1, 0xB0, 0x00, 0x20);
		play(1, 0xF5, 0x01, 0x01);
		play(1, 0xF5, 0x02, 0x00);
		// 0x58 is 88 keys; with second byte 01 the same 0x82 message instead gives battery 0x50,
		// 80.
		play(1, 0x82, 0x00, 0x58);
		play(1, 0x82, 0x01, 0x50);
		// Seven bytes in one read: two messages, the odd byte dropped.
		play(2, 0x3D, 0x40, 0x00, 0x3E, 0x50, 0x01, 0x7F);
		// subList(2, ...) skips the connecting and connected entries checked above.
		assertEquals(Arrays.asList("key 60 240 true", "pitch 8192", "modulation 32", "mode true", "select false",
				"amount 88", "battery 80", "key 61 64 false", "key 62 80 true"), heard.subList(2, heard.size()));
	}

	@Test
	public void commandsAndTheKeepAliveReachThePiano() {
		// Sent with no connection; the expected bytes below show it never reaches the piano.
		proxy.sendKeyevent(1, 1, true);
		connect();
		// Nothing is queued before the connection; the keep-alive goes out at once.
		piano.awaitWritten("000000");
		proxy.sendKeyevent(60, 100, true);
		proxy.sendDataToLED(LEDType.ALL_ON);
		proxy.readPitchAttrsFromDevice();
		proxy.readModAttributesFromDevice();
		proxy.readPianoAmountFromDevice();
		// One three-byte message per call, in call order: key 60 at 100 pressed, all LEDs on, then
		// the pitch, modulation and key-amount reads.
		piano.awaitWritten("000000" + "3c6401" + "830100" + "e00000" + "b00000" + "820000");
		// Advancing the main looper's clock by two seconds runs the keep-alive due by then, adding
		// a second 000000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		piano.awaitWritten("000000" + "3c6401" + "830100" + "e00000" + "b00000" + "820000" + "000000");
	}

	@Test
	public void ledTextIsCutOrPaddedToTwelveCharacters() {
		connect();
		proxy.sendGeneralDataToLED(2, "abc");
		proxy.sendGeneralDataToLED(3, "abcdefghijklmno");
		proxy.sendGeneralDataToLED(4, "");
		// Each text goes out as 84, the type byte and exactly 12 characters: "abc" padded with the
		// character 0, the longer text cut after "l"; the empty text writes nothing, so no 8404
		// appears.
		piano.awaitWritten("000000" + "8402" + TestPiano.hex("abc000000000") + "8403" + TestPiano.hex("abcdefghijkl"));
	}

	@Test
	public void aConnectThatKeepsFailingIsReportedFailedAfterItsRetries() throws IOException {
		piano.refuse();
		proxy.connectDevice(MAC);
		// The socket was closed by refuse, so every attempt fails and only the failed event is
		// heard.
		TestHost.until(() -> heard.contains("failed Piano " + MAC));
		assertFalse(heard.contains("connected Piano " + MAC));
		int tries = 0;
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("WelraNixPiano")) {
			tries += log.msg.contains("connect " + MAC + " try") ? 1 : 0;
		}
		// Each attempt logs one "try" line under WelraNixPiano; three means the proxy gave up
		// after exactly three.
		assertEquals(3, tries);
	}

	@Test
	public void aDroppedSocketIsReportedLost() throws IOException {
		connect();
		piano.drop();
		TestHost.until(() -> heard.contains("lost Piano " + MAC));
	}

	@Test
	public void aFirstConnectionIsActivatedOnceAndARefusalIsNotStored() throws Exception {
		ActivationServer server = new ActivationServer();
		SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The server's context trusts its own certificate; installing its factory as default lets
		// HttpsURLConnection reach it, and finally restores the platform factory for later tests.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
		try {
			// The app's maker sets its key, and the server's address on this machine.
			Application app = RuntimeEnvironment.getApplication();
			Bundle meta = new Bundle();
			meta.putString("INNOMUSIC_APPKEY", "coolseries-key");
			meta.putString("INNOMUSIC_ACTIVATE_URL", server.url(ActivationServer.PATH));
			// The key and URL are set as application metadata in the package info, where the proxy
			// reads them.
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

			connect();
			// A successful activation is stored as a true boolean preference keyed by the piano's
			// MAC.
			TestHost.until(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MAC, false));
			assertEquals(1, server.requests());
			// With the flag stored, reconnecting sends no second request.
			reconnect();
			assertEquals(1, server.requests());

			// A refused activation is asked again at the next connection.
			PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
			// A path the server answers with 404, so activation is refused; each of the next two
			// connections sends one request, and the flag stays false.
			meta.putString("INNOMUSIC_ACTIVATE_URL", server.url("/elsewhere"));
			reconnect();
			TestHost.until(() -> server.requests() == 2);
			reconnect();
			TestHost.until(() -> server.requests() == 3);
			assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MAC, false));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(platform);
			server.stop();
		}
	}

	/** Disconnects, then connects again over a new socket. */
	private void reconnect() throws IOException {
		// renew makes a fresh socket and clears the written log, so awaitWritten after reconnect
		// counts from the new connection only.
		proxy.disconnect();
		piano.renew();
		connect();
	}

	private class Listener implements BluetoothListenerInterface.BluetoothConnectListener, BluetoothListenerInterface.OnPianoEventListener {
		@Override
		public void onDeviceConnecting(String deviceName, String deviceAddress) {
			heard.add("connecting " + deviceName + " " + deviceAddress);
		}

		@Override
		public void onDeviceConnected(String deviceName, String deviceAddress) {
			heard.add("connected " + deviceName + " " + deviceAddress);
		}

		@Override
		public void onDeviceConnectLost(String deviceName, String deviceAddress) {
			heard.add("lost " + deviceName + " " + deviceAddress);
		}

		@Override
		public void onDeviceConnectFailed(String deviceName, String deviceAddress) {
			heard.add("failed " + deviceName + " " + deviceAddress);
		}

		@Override
		public void onKeyeventReceived(int key, int strength, boolean isOn) {
			heard.add("key " + key + " " + strength + " " + isOn);
		}

		@Override
		public void onPitchChanged(int value) {
			heard.add("pitch " + value);
		}

		@Override
		public void onModulationWheelChanged(int value) {
			heard.add("modulation " + value);
		}

		@Override
		public void onModeStatusChanged(boolean isOn) {
			heard.add("mode " + isOn);
		}

		@Override
		public void onSelectStatusChanged(boolean isOn) {
			heard.add("select " + isOn);
		}

		@Override
		public void onPianoAmountReceived(int num) {
			heard.add("amount " + num);
		}

		@Override
		public void onBATTChanged(int value) {
			heard.add("battery " + value);
		}
	}
}
