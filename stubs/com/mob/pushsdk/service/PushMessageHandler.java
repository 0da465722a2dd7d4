// Stand-in for the MobPush SDK's PushMessageHandler: reads the data that the node pushes, a JSON
// object {"type":1001|1002,"id":…,"title":…,"content":…,"extras":{…}}, and hands a custom message
// (1001, bundle key "msg") or a notification (1002, posted through LocalNotificationPool) to the
// service's clients. While push is disabled, or for a message already acknowledged, nothing is handed on.
package com.mob.pushsdk.service;

import android.os.Bundle;
import android.os.Message;

import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushLocalNotification;
import com.mob.pushsdk.biz.PushLog;
import com.mob.pushsdk.biz.PushSettings;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PushMessageHandler {
	private static final PushMessageHandler INSTANCE = new PushMessageHandler();
	private PushSocketService service;

	public static PushMessageHandler getInstance() {
		return INSTANCE;
	}

	public synchronized void attach(PushSocketService service) {
		this.service = service;
	}

	public synchronized void release() {
		service = null;
	}

	/** The connect config in force; the pushed data carries all that this stand-in reads. */
	public void setConfig(HashMap<String, Object> config) {
	}

	public synchronized void handlePushData(byte[] data) {
		HashMap<String, Object> push = new Hashon().fromJson(new String(data, StandardCharsets.UTF_8).trim());
		if (push == null || service == null || PushSettings.isDisabled()) {
			PushLog.getInstance().d("push data dropped, disabled = " + PushSettings.isDisabled());
			return;
		}
		String id = (String) push.get("id");
		if (MessageAckManager.getInstance().isArrived(id)) {
			return;
		}
		Message msg = new Message();
		msg.what = ResHelper.forceCast(push.get("type"), 0);
		Bundle bundle = new Bundle();
		if (msg.what == 1001) {
			bundle.putSerializable("msg", new MobPushCustomMessage(id, (String) push.get("content")));
		} else if (msg.what == 1002) {
			MobPushLocalNotification notification = new MobPushLocalNotification();
			notification.setNotificationId(id.hashCode());
			notification.setTitle((String) push.get("title"));
			notification.setContent((String) push.get("content"));
			Map<String, Object> extras = ResHelper.forceCast(push.get("extras"), new HashMap<String, Object>());
			for (Map.Entry<String, Object> extra : extras.entrySet()) {
				notification.getExtras().put(extra.getKey(), String.valueOf(extra.getValue()));
				bundle.putString(extra.getKey(), String.valueOf(extra.getValue()));
			}
			LocalNotificationPool.getInstance().addNotification(notification);
			bundle.putString("title", notification.getTitle());
			bundle.putString("content", notification.getContent());
		} else {
			return;
		}
		bundle.putString("messageId", id);
		msg.setData(bundle);
		service.sendToAllClients(msg);
	}
}
