package org.fentetra.credito3;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

public class Utils {
	/**
	 * Keeps the phone's id in MyPrefsFile as "deviceId", sent along by UtilsAPI. Where Android
	 * refuses it, none is kept.
	 */
	public static void deviceId(Context context, TelephonyManager tm) {
		String id = null;
		try {
			id = tm.getDeviceId();
		} catch (SecurityException e) {}
		SharedPreferences.Editor editor = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
		editor.putString("deviceId", id);
		editor.apply();
	}

	/**
	 * Turns mobile data on or off. Where the platform refuses it, nothing changes.
	 */
	public static void setDataConnectivity(Context context, boolean enabled) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			tm.setDataEnabled(enabled);
		} catch (SecurityException | NoSuchMethodError e) {}
	}
}
