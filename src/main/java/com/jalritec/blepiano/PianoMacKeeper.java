/*
 * Stores the last piano's name and MAC in a private shared-preferences file, one key each; the
 * getters return null when nothing was saved.
 */
package com.jalritec.blepiano;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the name and MAC of the last connected piano, so the app can connect it again at start.
 */
public class PianoMacKeeper {

	private static final String PREFS = "piano";
	private static final String KEY_NAME = "piano_name";
	private static final String KEY_MAC = "piano_mac";

	/**
	 * Every method reopens the same preferences by name, so a read sees a write made through apply
	 * at once, even before it reaches disk.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void savePianoName(Context context, String name) {
		prefs(context).edit().putString(KEY_NAME, name).apply();
	}

	public static void savePianoMac(Context context, String mac) {
		prefs(context).edit().putString(KEY_MAC, mac).apply();
	}

	public static String getPianoName(Context context) {
		return prefs(context).getString(KEY_NAME, null);
	}

	public static String getPianoMac(Context context) {
		return prefs(context).getString(KEY_MAC, null);
	}

	public static void clear(Context context) {
		// Removes both keys in one edit, so a later start finds no MAC and does not reconnect.
		prefs(context).edit().remove(KEY_NAME).remove(KEY_MAC).apply();
	}
}
