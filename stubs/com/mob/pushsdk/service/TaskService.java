// Stand-in for the Mob SDK's TaskService, the base of its services: an Android Service with its
// own worker looper. Client requests reach doWithClientRequest on that looper; replies and
// sendToAllClients reach onServiceResponse on the main thread. Android's lifecycle calls are
// forwarded to onRun, onServiceDestroy, onServiceTaskRemoved, onLowMemory2 and onTrimMemory2, and a
// connectivity change to onMemoryTrim with the network type code (1 wifi, 4, 3, 2 for 4G, 3G, 2G, 0 none).
package com.mob.pushsdk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.mob.tools.utils.DeviceHelper;

public abstract class TaskService extends Service {
	protected final Looper looper = startWorker();
	private final Handler worker = new Handler(looper);
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Handler.Callback replies = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			sendToAllClients(msg);
			return true;
		}
	};
	private final BroadcastReceiver connectivity = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = DeviceHelper.getInstance(context).getNetworkType();
			int code = "wifi".equalsIgnoreCase(type) ? 1 : "4G".equalsIgnoreCase(type) ? 4
					: "3G".equalsIgnoreCase(type) ? 3 : "2G".equalsIgnoreCase(type) ? 2 : 0;
			onMemoryTrim(code);
		}
	};

	private static Looper startWorker() {
		HandlerThread thread = new HandlerThread("TaskService");
		thread.start();
		return thread.getLooper();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(connectivity, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		onRun();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(connectivity);
		onServiceDestroy();
		looper.quitSafely();
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		onServiceTaskRemoved();
	}

	@Override
	public void onLowMemory() {
		onLowMemory2();
	}

	@Override
	public void onTrimMemory(int level) {
		onTrimMemory2(level);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Hands a client request to doWithClientRequest on the worker looper. */
	protected boolean sendToService(final Message msg) throws Throwable {
		return worker.post(new Runnable() {
			@Override
			public void run() {
				doWithClientRequest(msg, replies);
			}
		});
	}

	protected void sendToAllClients(final Message msg) {
		main.post(new Runnable() {
			@Override
			public void run() {
				onServiceResponse(msg);
			}
		});
	}

	protected abstract void doWithClientRequest(Message request, Handler.Callback callback);

	protected void onServiceResponse(Message msg) {
	}

	protected void onRun() {
	}

	protected void onServiceAliveCheck() {
	}

	protected void onMemoryTrim(int networkType) {
	}

	protected int getServiceType() {
		return 0;
	}

	protected void onServiceDestroy() {
	}

	protected void onServiceTaskRemoved() {
	}

	protected void onLowMemory2() {
	}

	protected void onTrimMemory2(int level) {
	}
}
