// Stand-in for the MobPush SDK's ExtraRequestHandler: the registration id (3001), the alias (3002
// set, 3003 unset, 3004 clear) and the tags (3005 set, 3006 clean, 3007 delete, 3008 list), kept in
// the push settings. Each request is answered through the callback with the same code; the data
// holds "rid", or "alias" or "tags" as they stand after the request, with "operation" and "errorCode".
package com.mob.pushsdk.service;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mob.pushsdk.biz.PushSettings;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.UUID;

public class ExtraRequestHandler {

	public boolean handle(Message request, Handler.Callback callback) {
		SharedPreferences settings = PushSettings.preferences();
		Bundle data = request.getData();
		Bundle answer = new Bundle();
		if (request.what == 3001) {
			String rid = settings.getString("rid", null);
			if (rid == null) {
				rid = UUID.randomUUID().toString();
				settings.edit().putString("rid", rid).commit();
			}
			answer.putString("rid", rid);
		} else if (request.what >= 3002 && request.what <= 3004) {
			if (request.what == 3002) {
				settings.edit().putString("alias", data.getString("alias")).commit();
			} else {
				settings.edit().remove("alias").commit();
			}
			answer.putString("alias", settings.getString("alias", ""));
			answer.putInt("operation", request.what - 3002);
		} else if (request.what >= 3005 && request.what <= 3008) {
			TreeSet<String> tags = new TreeSet<String>(settings.getStringSet("tags", new TreeSet<String>()));
			if (request.what == 3005) {
				tags = new TreeSet<String>(Arrays.asList(data.getStringArray("tags")));
			} else if (request.what == 3006) {
				tags.clear();
			} else if (request.what == 3007) {
				tags.removeAll(Arrays.asList(data.getStringArray("tags")));
			}
			settings.edit().putStringSet("tags", tags).commit();
			answer.putStringArray("tags", tags.toArray(new String[0]));
			answer.putInt("operation", request.what - 3005);
		} else {
			return false;
		}
		answer.putInt("errorCode", 0);
		Message reply = new Message();
		reply.what = request.what;
		reply.setData(answer);
		callback.handleMessage(reply);
		return true;
	}
}
