package com.evvetro.core.utilities;

import android.util.Log;

/**
 * Logging helper of the core library. In DEBUG every level is logged; in RELEASE only warnings and
 * errors are. The application sets the level from CoreApplication.getDebugConfig() at start.
 */
public class Dbg {

	public static enum Config {
		DEBUG,
		RELEASE;
	}

	private static Config config = Config.DEBUG;

	public static void setConfig(Config c) {
		config = c;
	}

	public static void logI(String tag, String msg) {
		if (config == Config.DEBUG) Log.i(tag, String.valueOf(msg));
	}

	public static void logW(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	/**
	 * @param who	the object logging (its class name is the tag), or a String tag
	 */
	public static void logE(Object who, String msg, Throwable e) {
		Log.e(tagOf(who), String.valueOf(msg), e);
	}

	private static String tagOf(Object who) {
		if (who == null) return "Dbg";
		if (who instanceof String) return (String) who;
		return who.getClass().getSimpleName();
	}
}
