/*
 * Checks the sound engine as the launcher leaves it: every sample loaded into the one keyboard
 * pool in SoundSources order, the game told through the native helper, and each play routed to the
 * right sound id with its rate and volume. Plays run on their own threads, so tests wait on the
 * recording pool's played list before asserting.
 */
package com.eldetia.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.SoundPool;

import com.eldetia.TestHost;
import com.eldetia.coolbass.R;
import com.eldetia.coolseries.CoolSeries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSoundPool.class)
public class SoundEngineTest {

	private ShadowSoundPool pool;

	@Before
	public void startTheApp() {
		TestHost.newProcess();
		RecordingSoundPool.hold();
		Robolectric.buildActivity(CoolSeries.class).setup();
		// The loading dialog must be the first dialog shown, ahead of the piano dialog.
		final Dialog loading = ShadowDialog.getShownDialogs().get(0);
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		RecordingSoundPool.letLoad();
		TestHost.until(() -> !loading.isShowing());
		// All instruments share this pool, so one shadow sees every playback.
		pool = shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundEngine.class, "sp_keyboard"));
	}

	@Test
	public void loadingPutsEveryInstrumentsSamplesInOnePoolAndTellsTheGame() {
		List<Integer> expected = new ArrayList<Integer>();
		expected.addAll(Collections.nCopies(88, R.raw.keyboard));
		expected.addAll(Collections.nCopies(44, R.raw.aguitar));
		expected.addAll(Collections.nCopies(47, R.raw.eguitar));
		expected.addAll(Collections.nCopies(40, R.raw.bass));
		expected.addAll(Collections.nCopies(14, R.raw.drum));
		// 233 loads in order: 88 + 44 + 47 + 40 + 14.
		assertEquals(expected, RecordingSoundPool.loaded);
		// The game hears of the finished load through the native helper, seen here in its log.
		TestHost.until(() -> ShadowLog.getLogsForTag("NativeHelper").toString().contains("onLoadedVedio 1"));
	}

	@Test
	public void eachInstrumentPlaysItsOwnSampleAtItsNoteRateAndVolume() {
		SoundEngine.playKeyboardSound(40, 1.5f, 0.8f);
		SoundEngine.playAGuitarSound(1, 1.0f, 1.0f);
		SoundEngine.playEGuitarSound(47, 1.0f, 1.0f, 0);
		SoundEngine.playBassSound(40, 1.0f, 1.0f);
		SoundEngine.playDrumSound(14, 2.0f, 0.5f);
		TestHost.until(() -> RecordingSoundPool.played.size() == 5);

		// The volume goes to both channels and the pitch becomes the playback rate, with priority
		// 1 and no loop.
		assertEquals(new ShadowSoundPool.Playback(40, 0.8f, 0.8f, 1, 0, 1.5f), pool.getResourcePlaybacks(R.raw.keyboard).get(0));
		// Sound ids follow the load order from 1, so note n is the ids before that instrument plus
		// n: aguitar 1 is 88 + 1 = 89, eguitar 47 is 132 + 47 = 179, bass 40 is 179 + 40 = 219,
		// drum 14 is 219 + 14 = 233.
		assertEquals(89, pool.getResourcePlaybacks(R.raw.aguitar).get(0).soundId);
		assertEquals(179, pool.getResourcePlaybacks(R.raw.eguitar).get(0).soundId);
		assertEquals(219, pool.getResourcePlaybacks(R.raw.bass).get(0).soundId);
		// Drums ignore the pitch.
		assertEquals(new ShadowSoundPool.Playback(233, 0.5f, 0.5f, 1, 0, 1.0f), pool.getResourcePlaybacks(R.raw.drum).get(0));
	}

	@Test
	public void notesOutOfRangePlayNothing() {
		// Notes run from 1 to the instrument's sample count, so 0, -1 and one past the count are
		// all rejected.
		SoundEngine.playKeyboardSound(0, 1.0f, 1.0f);
		SoundEngine.playKeyboardSound(89, 1.0f, 1.0f);
		SoundEngine.playAGuitarSound(45, 1.0f, 1.0f);
		SoundEngine.playEGuitarSound(48, 1.0f, 1.0f, 0);
		SoundEngine.playBassSound(41, 1.0f, 1.0f);
		SoundEngine.playDrumSound(15, 1.0f, 1.0f);
		SoundEngine.playDrumSound(-1, 1.0f, 1.0f);
		// The range checks run before any play thread starts.
		for (int sample : new int[] { R.raw.keyboard, R.raw.aguitar, R.raw.eguitar, R.raw.bass, R.raw.drum }) {
			assertFalse(pool.wasResourcePlayed(sample));
		}
	}

	@Test
	public void stopEndsEachStringsStreamOnce() {
		SoundEngine.playEGuitarSound(1, 1.0f, 1.0f, 0);
		SoundEngine.playEGuitarSound(2, 1.0f, 1.0f, 3);
		TestHost.until(() -> RecordingSoundPool.played.size() == 2);
		SoundEngine.stopEGuitarEffects();
		// Robolectric's pool answers every play with stream 1.
		assertEquals(List.of(1, 1), RecordingSoundPool.stopped);
		// A second stop finds nothing left, so streams are forgotten once stopped.
		SoundEngine.stopEGuitarEffects();
		assertEquals(2, RecordingSoundPool.stopped.size());
	}
}
