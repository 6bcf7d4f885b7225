/*
 * Loads every instrument's samples into one shared SoundPool on a background thread, then plays
 * them by note number. A single map covers consecutive ranges: keyboard 1–88, acoustic guitar
 * 89–132, electric guitar 133–179, bass 180–219 and drum 220–233. The constructor must run first,
 * because the loader reads the stored context and activity. showLoadingWhileLoadSound shows a
 * progress dialog, and the loader dismisses it when loading ends. Each play method checks its own
 * note range and adds its offset; electric guitar streams are recorded so stopEGuitarEffects can
 * cut them.
 */
package com.eldetia.sound;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.eldetia.coolseries.CoolSeries;
import com.eldetia.jni.NativeHelper;

import java.util.HashMap;

public class SoundEngine {
	private static ProgressDialog dialog;
	private static Context mContext;
	/**
	 * The pool and map are created by loadKeyboardEffect, so every play method needs that call to
	 * have run first.
	 */
	private static SoundPool sp_keyboard;
	private static HashMap<Integer, Integer> spMap_keyboard;

	private static CoolSeries mActivity;
	private static int xianNow;
	/**
	 * Indexed by the caller's xian argument; 0 marks a slot with no stream, since SoundPool.play
	 * returns 0 when it fails.
	 */
	private static int[] sourcesNow = new int[7];
	static float[] ascend_float = { 1.0F, 1.05946F, 1.12246F, 1.1892F, 1.25992F, 1.33483F, 1.41421F, 1.4983F, 1.5874F, 1.68179F, 1.78179F, 1.88774F };
	
	/**
	 * Read by showLoadingWhileLoadSound so the dialog is not shown once loading has finished.
	 */
	private static boolean keyboardLoaded = false;

	public SoundEngine(CoolSeries activity, Context context) {
		mActivity = activity;
		mContext = context;
	}

	/**
	 * Only loadKeyboardEffect does real work; the other four threads only log, because it already
	 * loads every instrument.
	 */
	public static void loadSoundEffects() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				loadKeyboardEffect();
			}
		}).start();

		new Thread(new Runnable() {

			@Override
			public void run() {
				loadAGuitarEffect();
			}
		}).start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				loadEGuitarEffect();
			}
		}).start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				loadBassEffect();
			}
		}).start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				loadDrumEffect();
			}
		}).start();

	}

	/**
	 * Runs on the caller's thread; pitch_f is the SoundPool playback rate, volume feeds both
	 * channels, and the sample plays once at priority 1.
	 */
	public static void playKeyboardSound(int note, float pitch_f, float volume) {
		Log.i("playKeyboard", "note = " + note + "pitch = " + pitch_f);
		if (note <= 0 || note > 88)
			return;

		sp_keyboard.play(spMap_keyboard.get(note), volume, volume, 1, 0, pitch_f);
	}

	public static void playAGuitarSound(int note, float pitch_f, float volume) {
		if (note <= 0 || note > 44)
			return;
		Log.i("playAGuitar", "note = " + note + "pitch = " + pitch_f);
		// Shifts past the 88 keyboard entries, e.g. note 1 maps to 89 and note 44 to 132.
		final int index = note + 88;
		final float pitch = pitch_f;
		final float vol = volume;
		Runnable task = new Runnable() {
			public void run() {
				sp_keyboard.play(spMap_keyboard.get(index), vol, vol, 1, 0, pitch);
			}

		};
		new Thread(task).start();
	}

	public static void playEGuitarSound(int note, float pitch_f, float volume, final int xian) {
		if (note <= 0 || note > 47)
			return;
		Log.i("playEGuitar", "note = " + note + "pitch = " + pitch_f);
		// Note 1 maps to 133 and note 47 to 179.
		final int index = note + 88 + 44;
		final float pitch = pitch_f;
		final float vol = volume;
		Runnable task = new Runnable() {
			public void run() {
				// The stream ID is kept in both xianNow and the string slot so a later stop can
				// find it.
				int stream = sp_keyboard.play(spMap_keyboard.get(index), vol, vol, 1, 0, pitch);
				xianNow = stream;
				sourcesNow[xian] = stream;
			}
		};
		new Thread(task).start();
	}

	public static void playBassSound(int note, float pitch_f, float volume) {
		if (note <= 0 || note > 40)
			return;
		Log.i("playBass", "note = " + note + "pitch = " + pitch_f);
		final int index = note + 88 + 44 + 47;
		final float pitch = pitch_f;
		final float vol = volume;
		Runnable task = new Runnable() {
			public void run() {
				sp_keyboard.play(spMap_keyboard.get(index), vol, vol, 1, 0, pitch);
			}

		};
		new Thread(task).start();
	}

	public static void playDrumSound(int note, float pitch_f, float volume) {
		if (note <= 0 || note > 14)
			return;
		Log.i("playDrum", "note = " + note + "pitch = " + pitch_f);
		// Note 14 maps to 233; drums always play at rate 1F and ignore pitch.
		final int index = note + 88 + 44 + 47 + 40;
		final float vol = volume;
		Runnable task = new Runnable() {
			public void run() {
				sp_keyboard.play(spMap_keyboard.get(index), vol, vol, 1, 0, 1F);
			}
		};
		new Thread(task).start();
	}

	public static void stopEGuitarEffects() {
		// Stops and zeroes each of slots 0 to 5 that holds a stream.
		for (int i = 0; i < 6; i++) {
			if (sourcesNow[i] != 0) {
				sp_keyboard.stop(sourcesNow[i]);
				sourcesNow[i] = 0;
			}
		}
	}
	
	public static void loadKeyboardEffect(){
		// 最多16个音同时发声
		sp_keyboard = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		spMap_keyboard = new HashMap<Integer, Integer>();
		// Keys start at 1 so the play methods' 1-based notes match directly; each later loop
		// starts after the previous range's last key.
		for (int i = 0; i < 88; i++) {
			spMap_keyboard.put(i + 1, sp_keyboard.load(mContext, SoundSources.keyboardSources[i], 1));
		}

		for (int i = 0; i < 44; i++) {
			spMap_keyboard.put(i + 88 + 1, sp_keyboard.load(mContext, SoundSources.aguitarSources[i], 1));
		}

		for (int i = 0; i < 47; i++) {
			spMap_keyboard.put(i + 88 + 44 + 1, sp_keyboard.load(mContext, SoundSources.eguitarSources[i], 1));
		}

		for (int i = 0; i < 40; i++) {
			spMap_keyboard.put(i + 88 + 44 + 47 + 1, sp_keyboard.load(mContext, SoundSources.bassSources[i], 1));
		}

		for (int i = 0; i < 14; i++) {
			spMap_keyboard.put(i + 88 + 44 + 47 + 40 + 1, sp_keyboard.load(mContext, SoundSources.drumSources[i], 1));
		}

		Log.i("InitSound", "Keyboard Loaded");
		// Set before the dismiss is posted, so a loading dialog posted after this point sees the
		// flag and is not shown.
		keyboardLoaded = true;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reports completion to the native side with code 1, off the UI thread.
				NativeHelper.getInstance().onLoadedVedio(1);
			}
		}).start();
			
	}
	
	public static void loadAGuitarEffect(){
		Log.i("InitSound", "AGuitar Loaded");
	}
	public static void loadEGuitarEffect(){
		Log.i("InitSound", "EGuitar Loaded");
	}
	public static void loadBassEffect() {
		Log.i("InitSound", "Bass Loaded");
	}
	public static void loadDrumEffect() {
		Log.i("InitSound", "Drum Loaded");
	}
	
	public static void showLoadingWhileLoadSound(){
		if(!keyboardLoaded){
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// Checked again on the UI thread because loading may finish between posting
					// this runnable and its run.
					if (!keyboardLoaded) {
						dialog = ProgressDialog.show(mActivity, null, "正在加载音效...");
					}
				}
				
			});
		}
	}
}
