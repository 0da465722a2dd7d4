package com.mob.pushsdk.service;

import com.mob.MobSDK;
import com.mob.commons.LockAction;
import com.mob.tools.utils.FileLocker;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the node's relevanceActive flag ("1" or "0") into the shared .sl file while the service
 * holds its lock, then lets the lock go.
 */
class RelevanceLockAction implements LockAction {
	final boolean active;
	RelevanceLockAction(PushSocketService service, boolean active) {
		this.active = active;
	}
	@Override
	public boolean run(FileLocker lock) {
		File f = new File(ResHelper.getCacheRoot(MobSDK.getContext()), ".sl");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// One byte, '1' or '0'; FileOutputStream truncates first, so no older, longer content
			// remains.
			out.write(this.active ? '1' : '0');
		} catch (Throwable t) {
			com.mob.pushsdk.biz.PushLog.getInstance().d(t);
		}
		// Returning false lets the lock go once this write is done, also after a failed write.
		return false;
	}
}
