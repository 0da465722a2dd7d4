// Stand-in for the Mob SDK's MobLog: writes to the Android log under tag "MobTools".
package com.mob.tools;

import android.util.Log;

public class MobLog {
	private static final MobLog INSTANCE = new MobLog();

	public static MobLog getInstance() {
		return INSTANCE;
	}

	public void w(Throwable t) {
		Log.w("MobTools", t);
	}
}
