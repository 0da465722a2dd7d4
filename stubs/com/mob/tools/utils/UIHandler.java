// Stand-in for the Mob SDK's UIHandler: runs a callback on the main thread.
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {

	public static boolean sendEmptyMessage(final int what, final Handler.Callback callback) {
		return new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = what;
				callback.handleMessage(msg);
			}
		});
	}
}
