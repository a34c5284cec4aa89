/*
 * Pairs a packet listener with an optional filter for dispatch, and separately offers static
 * helpers over the app's default SharedPreferences, created on first use from
 * CopterControl.context. Every write goes through commit, which saves before returning.
 */
package com.elralio.coptersdk.connection;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elralio.coptersdk.CopterControl;
import com.elralio.coptersdk.packet.BasePacket;

import java.util.Map;

public class PacketListenerEntry {
	private PacketListener listener;
	private PacketFilter filter;
	
	public static SharedPreferences preferences;
	private static String areaKey= "area";
	
	/**
	 * Protected, so entries are built inside this package, as by Connection.addPacketListener.
	 */
	protected PacketListenerEntry(PacketListener listener, PacketFilter filter) {
		this.listener = listener;
		this.filter = filter;
	}
	
	public final void dispatch(BasePacket packet) {
		// A null filter lets every packet through; otherwise the listener runs only when accept
		// returns true.
		if (filter == null || filter.accept(packet)) {
			listener.onPacket(packet);
		}
	}

	/*
	 *  用SharedPreferences来存储数据
	 */
	public PacketListenerEntry() {
		
	}

	/**
	 * 获取SharedPreferences对象
	 */
	public synchronized static SharedPreferences getPreferences() {
		// CopterControl.context must be set before the first call; synchronized so only one
		// preferences object is created.
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(CopterControl.context);
		}

		return preferences;

	}

	private static void printAll() {
		Map<String, ?> all = getPreferences().getAll();
		System.out.println(all);
	}

	private static void clearPreferences() {
		getPreferences().edit().clear().commit();
	}

	public static void putString(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	/**
	 * 获取字符串
	 */

	public static String getString(String key) {
		// Returns null when the key was never stored.
		String value = getPreferences().getString(key, null);
		return value;
	}

	/**
	 * 保存整数
	 */
	private static void putInt(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	/**
	 * 获取整数
	 */
	private static int getInt(String key) {
		// A missing key reads as 0, the same as a stored 0.
		return getPreferences().getInt(key, 0);
	}

	/**
	 * 保存布尔类型
	 */
	private static void putBoolean(String key, Boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	/**
	 * 保存长整型数据
	 */
	private static void putLong(String key, long value) {
		getPreferences().edit().putLong(key, value).commit();
	}

	/**
	 * 获取长整型数据
	 */
	private static long getLong(String key) {
		// Likewise 0 for a missing key.
		return getPreferences().getLong(key, 0);
	}

	/**
	 * 根据key值返回保存数据
	 */
	private static boolean getBoolean(String key, boolean defaultValue) {

		return getPreferences().getBoolean(key, defaultValue);
	}

	/**
	 * 根据key清除
	 */
	private static void removePreference(String key) {
		getPreferences().edit().remove(key).commit();
	}
}
