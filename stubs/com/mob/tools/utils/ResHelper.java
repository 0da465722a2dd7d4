// Stand-in for the Mob SDK's ResHelper: casts with a default, and the SDK's cache folder.
package com.mob.tools.utils;

import android.content.Context;

public class ResHelper {

	/** obj as T, null giving the default; a number read for an int default becomes an Integer. */
	@SuppressWarnings("unchecked")
	public static <T> T forceCast(Object obj, T defaultValue) {
		if (obj instanceof Number && defaultValue instanceof Integer) {
			obj = ((Number) obj).intValue();
		}
		return obj == null ? defaultValue : (T) obj;
	}

	public static String getCacheRoot(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}
}
