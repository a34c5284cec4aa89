/*
 * Wraps the app's default SharedPreferences with static get, put and remove helpers keyed by
 * string. Every put commits at once, and getters return null, 0 or a caller-given default when a
 * key is absent. getPrefs fills the shared PacketListenerEntry.preferences field on first use from
 * CopterControl.context, and the helpers read preferences through
 * PacketListenerEntry.getPreferences().
 */
package com.elralio.coptersdk.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elralio.coptersdk.CopterControl;
import com.elralio.coptersdk.connection.PacketListenerEntry;

public final class PrefStore {

	private static SharedPreferences prefs;

	// 首次使用时创建默认的SharedPreferences
	private static synchronized SharedPreferences getPrefs() {
		// Synchronized so that concurrent first calls build the instance only once;
		// CopterControl.context must be set before this runs.
		if (PacketListenerEntry.preferences == null) {
			PacketListenerEntry.preferences = PreferenceManager.getDefaultSharedPreferences(CopterControl.context);
		}
		return PacketListenerEntry.preferences;
	}

	private static void dumpAll() {
		System.out.println(PacketListenerEntry.getPreferences().getAll());
	}

	private static void clearAll() {
		PacketListenerEntry.getPreferences().edit().clear().commit();
	}

	public static void putString(String key, String value) {
		// commit blocks the calling thread until the write finishes; its boolean result is not
		// used.
		PacketListenerEntry.getPreferences().edit().putString(key, value).commit();
	}

	public static String getString(String key) {
		// Returns null when the key is absent.
		return PacketListenerEntry.getPreferences().getString(key, null);
	}

	private static void putInt (String key, int value) {
		PacketListenerEntry.getPreferences().edit().putInt(key, value).commit();
	}

	private static int getInt (String key) {
		// An absent key reads as 0, which cannot be told apart from a stored 0.
		return PacketListenerEntry.getPreferences().getInt(key,0);
	}

	private static void putBoolean (String key, Boolean value) {
		// The Boolean is unboxed for putBoolean, so a null value throws NullPointerException.
		PacketListenerEntry.getPreferences().edit().putBoolean(key,value).commit();
	}

	private static void putLong (String key, long value) {
		PacketListenerEntry.getPreferences().edit().putLong(key,value).commit();
	}

	private static long getLong (String key) {
		return PacketListenerEntry.getPreferences().getLong(key,0);
	}

	private static boolean getBoolean (String key, boolean defaultValue) {
		return PacketListenerEntry.getPreferences().getBoolean(key,defaultValue);
	}

	private static String areaKey = "area";

	private static void remove(String key) {
		PacketListenerEntry.getPreferences().edit().remove(key).commit();
	}
}
