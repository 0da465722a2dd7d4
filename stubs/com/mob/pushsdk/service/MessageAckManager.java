// Stand-in for the MobPush SDK's MessageAckManager: the custom messages that the app acknowledged,
// which PushMessageHandler then does not hand on again.
package com.mob.pushsdk.service;

import com.mob.pushsdk.biz.PushLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MessageAckManager {
	private static final MessageAckManager INSTANCE = new MessageAckManager();
	private final Set<String> arrived = Collections.synchronizedSet(new HashSet<String>());
	private int reportAckTime;

	public static MessageAckManager getInstance() {
		return INSTANCE;
	}

	/** Seconds within which the node expects acknowledgements. */
	public void setReportAckTime(int seconds) {
		reportAckTime = seconds;
	}

	public void markArrived(String messageId, boolean arrived) {
		PushLog.getInstance().d("ack " + messageId + " = " + arrived + ", within " + reportAckTime + " s");
		if (arrived) {
			this.arrived.add(messageId);
		} else {
			this.arrived.remove(messageId);
		}
	}

	public boolean isArrived(String messageId) {
		return arrived.contains(messageId);
	}
}
