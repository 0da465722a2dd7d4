package com.mob.pushsdk.service;

/**
 * Runs the service's connect loop (newUdpSocket and its retries) off the caller's thread; the
 * service's lock keeps it to one loop at a time.
 */
class ConnectThread extends Thread {
	final PushSocketService service;
	final boolean forceGetToken;
	ConnectThread(PushSocketService service, boolean forceGetToken) {
		this.service = service;
		this.forceGetToken = forceGetToken;
	}
	@Override
	public void run() {
		this.service.lock.lock();
		try {
			this.service.newUdpSocket(this.forceGetToken);
		} finally {
			this.service.lock.unlock();
		}
	}
}
