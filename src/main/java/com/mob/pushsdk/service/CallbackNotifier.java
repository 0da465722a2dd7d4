package com.mob.pushsdk.service;

import android.os.Handler;
import android.os.Message;

import com.mob.pushsdk.MobPushCallback;

/**
 * Runs on the UI thread: hands the registration id of a 3001 answer to every added callback.
 */
class CallbackNotifier implements Handler.Callback {
	final PushSocketService service;
	final Message answer;
	CallbackNotifier(PushSocketService service, Message answer) {
		this.service = service;
		this.answer = answer;
	}
	@Override
	public boolean handleMessage(Message message) {
		// The id is taken from the 3001 answer given at construction, not from the message being
		// handled.
		String rid = this.answer.getData().getString("rid");
		for (MobPushCallback<String> callback : this.service.callbacks) {
			callback.onCallback(rid);
		}
		// False lets the Handler's own handleMessage run as well.
		return false;
	}
}
