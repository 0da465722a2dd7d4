package com.mob.pushsdk.service;

/**
 * Runs one connect attempt (newUdpSocket) off the caller's thread; the attempt hands its retry to
 * a new ConnectThread, and the service's lock keeps them to one at a time.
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
		// Held for the whole attempt, so a retry thread it starts waits until this attempt
		// returns.
		this.service.lock.lock();
		try {
			this.service.newUdpSocket(this.forceGetToken);
		} finally {
			this.service.lock.unlock();
		}
	}
}
