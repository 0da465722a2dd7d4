package com.mob.pushsdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the broadcast that an opened push notification sends, and hands its extras to the
 * service as a 1003 bundle, so the listener hears NOTIFICATION_OPENED.
 */
class NotificationOpenedReceiver extends BroadcastReceiver {
	final PushSocketService service;
	NotificationOpenedReceiver(PushSocketService service) {
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		try {
			// A broadcast without extras still reaches the service, as an empty bundle, so the
			// open is not lost.
			this.service.sendBundle(extras == null ? new Bundle() : extras);
		} catch (Throwable t) {
			// Swallowed after logging so a failure does not escape onReceive.
			com.mob.pushsdk.biz.PushLog.getInstance().d(t);
		}
	}
}
