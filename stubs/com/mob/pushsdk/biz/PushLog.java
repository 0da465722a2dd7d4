// Stand-in for the MobPush SDK's PushLog: writes to the Android log under tag "MobPush".
package com.mob.pushsdk.biz;

import android.util.Log;

public class PushLog {
	private static final PushLog INSTANCE = new PushLog();

	public static PushLog getInstance() {
		return INSTANCE;
	}

	public void d(String message) {
		Log.d("MobPush", message);
	}

	public void d(Throwable t) {
		Log.d("MobPush", "", t);
	}
}
