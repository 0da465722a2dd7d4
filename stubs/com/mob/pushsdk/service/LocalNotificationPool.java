// Stand-in for the MobPush SDK's LocalNotificationPool: posts, cancels and clears the push
// notifications through the notification manager. Opening one broadcasts
// com.mob.push.intent.NOTIFICATION_OPENED with its title, content and extras.
package com.mob.pushsdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mob.MobSDK;
import com.mob.pushsdk.MobPushLocalNotification;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LocalNotificationPool {
	private static final LocalNotificationPool INSTANCE = new LocalNotificationPool();
	private final Set<Integer> shown = new HashSet<Integer>();

	public static LocalNotificationPool getInstance() {
		return INSTANCE;
	}

	private static NotificationManager manager() {
		return (NotificationManager) MobSDK.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public synchronized void addNotification(MobPushLocalNotification notification) {
		Context context = MobSDK.getContext();
		Intent opened = new Intent("com.mob.push.intent.NOTIFICATION_OPENED").setPackage(context.getPackageName());
		opened.putExtra("notificationId", notification.getNotificationId());
		opened.putExtra("title", notification.getTitle());
		opened.putExtra("content", notification.getContent());
		for (Map.Entry<String, String> extra : notification.getExtras().entrySet()) {
			opened.putExtra(extra.getKey(), extra.getValue());
		}
		Notification shownNotification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(notification.getTitle())
				.setContentText(notification.getContent())
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getBroadcast(context, notification.getNotificationId(), opened,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
		manager().notify(notification.getNotificationId(), shownNotification);
		shown.add(notification.getNotificationId());
	}

	public synchronized void removeNotification(int id) {
		manager().cancel(id);
		shown.remove(id);
	}

	public synchronized void clearNotifications() {
		for (int id : shown) {
			manager().cancel(id);
		}
		shown.clear();
	}
}
