package com.eldetia.sound;

import com.eldetia.coolbass.R;

import java.util.Arrays;

/**
 * Raw resource ids of the samples, one per note, in the order SoundEngine keys them. Each
 * instrument has one placeholder sample until its real samples are added.
 */
public class SoundSources {

	public static int[] keyboardSources = samples(R.raw.keyboard, 88);

	public static int[] aguitarSources = samples(R.raw.aguitar, 44);

	public static int[] eguitarSources = samples(R.raw.eguitar, 47);

	public static int[] bassSources = samples(R.raw.bass, 40);

	public static int[] drumSources = samples(R.raw.drum, 14);

	private static int[] samples(int resId, int count) {
		int[] sources = new int[count];
		Arrays.fill(sources, resId);
		return sources;
	}
}
