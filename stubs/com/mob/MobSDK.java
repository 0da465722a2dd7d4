// Stand-in for the MobSDK entry of the Mob SDK, which no registry serves: only the application context.
package com.mob;

import android.content.Context;

public class MobSDK {

	/** The running application, as Android's ActivityThread knows it; looked up on each call. */
	public static Context getContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Throwable t) {
			return null;
		}
	}
}
