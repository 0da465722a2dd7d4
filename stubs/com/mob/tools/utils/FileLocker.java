// Stand-in for the Mob SDK's FileLocker: an exclusive lock on a file, across processes.
package com.mob.tools.utils;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class FileLocker {
	private String path;
	private RandomAccessFile file;
	private FileLock lock;

	public void setLockFile(String path) {
		this.path = path;
	}

	/** Blocks until the lock is had when block is true, else tries once. */
	public synchronized boolean lock(boolean block) {
		try {
			file = new RandomAccessFile(path, "rw");
			lock = block ? file.getChannel().lock() : file.getChannel().tryLock();
		} catch (Throwable t) {
			lock = null;
		}
		if (lock == null) {
			release();
		}
		return lock != null;
	}

	public synchronized void release() {
		try {
			if (lock != null) {
				lock.release();
			}
			if (file != null) {
				file.close();
			}
		} catch (Throwable t) {
			// Already released.
		}
		lock = null;
		file = null;
	}
}
