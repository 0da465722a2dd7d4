// Stand-in for the MobPush SDK's MobPushLocalNotification: a notification that the app posts itself.
package com.mob.pushsdk;

import java.io.Serializable;
import java.util.HashMap;

public class MobPushLocalNotification implements Serializable {
	private int notificationId;
	private String title;
	private String content;
	private HashMap<String, String> extras = new HashMap<String, String>();

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public HashMap<String, String> getExtras() {
		return extras;
	}
}
