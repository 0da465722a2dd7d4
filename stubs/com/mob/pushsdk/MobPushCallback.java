// Stand-in for the MobPush SDK's MobPushCallback: one answer of type T.
package com.mob.pushsdk;

public interface MobPushCallback<T> {
	void onCallback(T data);
}
