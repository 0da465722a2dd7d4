// Stand-in for the MobPush SDK's PushSettings: the stopped and disabled flags, kept in the app's
// preferences.
package com.mob.pushsdk.biz;

import android.content.Context;
import android.content.SharedPreferences;

import com.mob.MobSDK;

public class PushSettings {

	/** Where the push SDK keeps its settings. */
	public static SharedPreferences preferences() {
		return MobSDK.getContext().getSharedPreferences("mob_push", Context.MODE_PRIVATE);
	}

	public static void setStopped(boolean stopped) {
		preferences().edit().putBoolean("stopped", stopped).commit();
	}

	public static boolean isStopped() {
		return preferences().getBoolean("stopped", false);
	}

	public static void setDisabled(boolean disabled) {
		preferences().edit().putBoolean("disabled", disabled).commit();
	}

	public static boolean isDisabled() {
		return preferences().getBoolean("disabled", false);
	}
}
