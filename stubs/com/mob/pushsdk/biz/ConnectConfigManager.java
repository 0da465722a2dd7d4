// Stand-in for the MobPush SDK's ConnectConfigManager, which would fetch the token and the push
// nodes from Mob's servers: the node comes from the setting push_node.properties that ships with
// the main code, and the token is issued here, a fresh one when forced.
package com.mob.pushsdk.biz;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;

public class ConnectConfigManager {
	private static HashMap<String, Object> cachedConfig;

	/** The token and the node list; null when the setting cannot be read. */
	public static synchronized HashMap<String, Object> getConnectConfig(boolean forceFreshToken) {
		String token = PushSettings.preferences().getString("token", null);
		if (forceFreshToken || token == null) {
			// 25 bytes: what the connect packet holds after its op code.
			token = UUID.randomUUID().toString().replace("-", "").substring(0, 25);
			PushSettings.preferences().edit().putString("token", token).commit();
		}
		Properties setting = new Properties();
		try (InputStream in = ConnectConfigManager.class.getResourceAsStream("/push_node.properties")) {
			setting.load(in);
		} catch (Throwable t) {
			PushLog.getInstance().d(t);
			return null;
		}
		HashMap<String, Object> node = new HashMap<String, Object>();
		node.put("ip", setting.getProperty("ip"));
		node.put("port", Integer.parseInt(setting.getProperty("port")));
		ArrayList<HashMap<String, Object>> nodes = new ArrayList<HashMap<String, Object>>();
		nodes.add(node);
		HashMap<String, Object> config = new HashMap<String, Object>();
		config.put("token", token);
		config.put("nodes", nodes);
		cachedConfig = config;
		return config;
	}

	public static synchronized HashMap<String, Object> getCachedConfig() {
		return cachedConfig;
	}
}
