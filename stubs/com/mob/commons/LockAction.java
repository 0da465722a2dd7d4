// Stand-in for the Mob SDK's LockAction: work done while a FileLocker holds its file.
package com.mob.commons;

import com.mob.tools.utils.FileLocker;

public interface LockAction {
	/** Returns true to keep the lock held after the action. */
	boolean run(FileLocker lock);
}
