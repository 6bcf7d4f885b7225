package com.welranix.piano;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.eldetia.TestHost;
import com.welranix.piano.util.Utils;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The piano as the tests play it, over Robolectric's Bluetooth: every serial socket of a test is
 * this one, whose input the piano feeds and whose output it reads.
 */
public class TestPiano {

	public static final String MAC = "00:11:22:33:AA:BB";
	public static final String NAME = "Piano";
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final StringBuilder written = new StringBuilder();
	private BluetoothSocket socket;

	/** Turns Bluetooth on and puts the piano in reach. */
	public TestPiano() throws IOException {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		renew();
	}

	/** A new socket for the next connection; what was written is forgotten. */
	public void renew() throws IOException {
		ShadowBluetoothDevice.reset();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		shadowOf(device).setName(NAME);
		socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		written.setLength(0);
	}

	/** The piano sends these bytes in one write. */
	public void send(int... bytes) throws IOException {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		shadowOf(socket).getInputStreamFeeder().write(data);
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	/** The piano goes away while connected. */
	public void drop() throws IOException {
		shadowOf(socket).getInputStreamFeeder().close();
	}

	/** The piano takes no connection: Robolectric fails the connect of a closed socket. */
	public void refuse() throws IOException {
		socket.close();
	}

	public boolean isConnected() {
		return socket.isConnected();
	}

	/** Waits until all that reached the piano, in hex, is the given text. */
	public void awaitWritten(final String hex) {
		TestHost.until(() -> {
			try {
				InputStream sink = shadowOf(socket).getOutputStreamSink();
				while (sink.available() > 0) {
					written.append(Utils.toHexString((byte) sink.read()));
				}
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			return written.toString().equals(hex);
		});
	}

	public static String hex(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes()) {
			hex.append(Utils.toHexString(b));
		}
		return hex.toString();
	}
}
