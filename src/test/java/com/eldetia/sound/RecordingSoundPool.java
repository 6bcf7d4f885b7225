package com.eldetia.sound;

import android.content.Context;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Robolectric's SoundPool, which also keeps what is loaded, played and stopped, and can hold the loads
 * back, as slow samples would, so that the loading dialog is seen.
 */
@Implements(SoundPool.class)
public class RecordingSoundPool extends ShadowSoundPool {
	public static final List<Integer> loaded = Collections.synchronizedList(new ArrayList<Integer>());
	public static final List<Integer> played = Collections.synchronizedList(new ArrayList<Integer>());
	public static final List<Integer> stopped = new ArrayList<Integer>();
	public static CountDownLatch gate = new CountDownLatch(0);

	/** Clears what was recorded and holds the loads until letLoad(). */
	public static void hold() {
		loaded.clear();
		played.clear();
		stopped.clear();
		gate = new CountDownLatch(1);
	}

	public static void letLoad() {
		gate.countDown();
	}

	@Implementation
	@Override
	protected int load(Context context, int resId, int priority) {
		try {
			gate.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		loaded.add(resId);
		return super.load(context, resId, priority);
	}

	/** Synchronized: Robolectric's list of playbacks takes one thread at a time. */
	@Implementation
	@Override
	protected synchronized int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
		int stream = super._play(soundID, leftVolume, rightVolume, priority, loop, rate);
		played.add(soundID);
		return stream;
	}

	@Implementation
	protected void stop(int streamID) {
		stopped.add(streamID);
	}
}
