package com.mob.pushsdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the service's alarms: PING sends a ping through pingHandler (message 4), CHECK_IP checks
 * the device's IP and arms the next check.
 */
class PingReceiver extends BroadcastReceiver {
	final PushSocketService service;
	PingReceiver(PushSocketService service) {
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.mob.push.intent.PING".equals(intent.getAction())) {
			// onReceive only posts message 4; the ping itself runs where pingHandler handles it.
			this.service.pingHandler.sendEmptyMessage(4);
		} else if ("com.mob.push.intent.CHECK_IP".equals(intent.getAction())) {
			this.service.checkIpChanged();
			// Each check arms the next, so CHECK_IP keeps repeating; any other action is ignored.
			this.service.scheduleIpCheck();
		}
	}
}
