package com.mob.pushsdk.service;

import android.os.Message;

import com.mob.pushsdk.MobPushCallback;

/**
 * Asks the service for the registration id (3001) off the caller's thread; the answer reaches the
 * added callbacks, this one among them, through CallbackNotifier.
 */
class CallbackThread extends Thread {
	final PushSocketService service;
	CallbackThread(PushSocketService service, MobPushCallback<String> callback) {
		this.service = service;
	}
	@Override
	public void run() {
		Message msg = new Message();
		msg.what = 3001;
		try {
			// Sent on this thread so the caller never waits on the service.
			this.service.sendToService(msg);
		} catch (Throwable t) {
			com.mob.pushsdk.biz.PushLog.getInstance().d(t);
		}
	}
}
