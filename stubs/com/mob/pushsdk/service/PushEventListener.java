// Stand-in for the MobPush SDK's PushEventListener: what the app hands the push service to hear
// its events, as intents with the com.mob.push.intent actions.
package com.mob.pushsdk.service;

import android.content.Context;
import android.content.Intent;

public interface PushEventListener {
	boolean isEnabled();

	void onReceive(Context context, Intent intent);
}
