package com.eldetia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eldetia.sound.SoundEngine;
import com.welranix.piano.BluetoothConnectProxy;

import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * What the tests share: waiting on the app's own threads, and a start as a new process.
 */
public final class TestHost {

	private TestHost() {
	}

	/**
	 * Runs the main looper until the condition holds while the app's threads work; fails after 5 s.
	 */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Static state outlives a test, not a process: start as a new process would, with the sounds
	 * not loaded and no piano SDK (the last test's socket is closed).
	 */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(SoundEngine.class, "keyboardLoaded", false);
		BluetoothConnectProxy old = ReflectionHelpers.getStaticField(BluetoothConnectProxy.class, "sProxy");
		if (old != null) {
			old.setConnectListener(null);
			old.disconnect();
		}
		ReflectionHelpers.setStaticField(BluetoothConnectProxy.class, "sProxy", null);
	}
}
