/*
 * Turns pingHandler message codes into PushSocketService calls. Code 1 arms the ping receiver and
 * alarms, and 2 removes the receiver. Code 3 pings only if no ping has gone out since the last
 * alive check, and 4 always pings.
 */
package com.mob.pushsdk.service;

import android.os.Handler;
import android.os.Message;

class PushHandlerCallback implements Handler.Callback {
    final PushSocketService service;
    PushHandlerCallback(PushSocketService service) {
        this.service = service;
    }
    @Override
    public boolean handleMessage(Message message) {
        if(message.what == 1) {
            this.service.registerPingReceivers();
        } else if(message.what == 2) {
            this.service.unregisterPingReceivers();
        } else if(message.what == 3) {
            com.mob.pushsdk.biz.PushLog.getInstance().d("pushService ping alive = " + this.service.pingPending);
            if (!this.service.pingPending) {
                this.service.ping();
            }
        } else if(message.what == 4) {
            this.service.ping();
        }
        // Returning false lets the Handler run its own handleMessage as well.
        return false;
    }
}
