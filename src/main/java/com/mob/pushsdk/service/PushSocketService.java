/*
 * Each connect attempt fetches a token and node config, sends a connect packet and waits for an
 * ack. On a clean ack it reads ping acks and push payloads until the socket closes, then schedules
 * its own retry with growing back-off. Once linked, message 1 on pingHandler arms the ping and
 * IP-check alarms; ping and checkIpChanged close or restart the socket when pings go unanswered or
 * the IP changes. Client calls become Messages with numeric codes that doWithClientRequest
 * dispatches, and results return through onServiceResponse as intents for the listener.
 */
package com.mob.pushsdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.commons.LockAction;
import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushLocalNotification;
import com.mob.pushsdk.protocol.Protocol;
import com.mob.tools.MobLog;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.FileLocker;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Service that keeps one UDP link to a push node, reads pushed data on it, and keeps it alive with
 * alarm-driven pings. The receive loop runs on a ConnectThread, while pings and IP checks run from
 * broadcasts and the pingHandler callback.
 */
public class PushSocketService extends TaskService {

	/**
	 * -1 until the first network reading. Otherwise a code from getNetworkTypeCode: 0 none, 1
	 * wifi, 2 to 4 the cellular generation.
	 */
	private int lastNetworkType = -1;
	private String lastIp = null;
	/**
	 * Read from persisted settings at construction. While true, newUdpSocket returns at once and
	 * the receive loop exits after its current packet.
	 */
	private boolean stopped = false;

	Intent serviceIntent;
	private PushEventListener listener;

	/**
	 * Set by newUdpSocket and reset to null in its finally block, so ping and restartSocket must
	 * check it for null and closed.
	 */
	private DatagramSocket socket;

	/**
	 * Runs PushHandlerCallback on the service looper, where codes 1 to 4 drive the ping receiver
	 * and pings.
	 */
	Handler pingHandler;
	Lock lock = new ReentrantLock();
	/**
	 * Default only: parseConnectConfig sets it from the first node, and a node with no port gives
	 * 0.
	 */
	private int port = 9999;
	private String serverIp = null;
	/**
	 * Seconds between pings, used by scheduleHeartbeat and by the delayed message 3; 180 means a
	 * 180000 ms delay.
	 */
	private int pingInterval = 180;
	/**
	 * ping restarts once pingSendCounts exceeds this. With 11, twelve pings go out unanswered and
	 * the thirteenth call restarts instead of sending.
	 */
	private int pingTimeoutCounts = 11;
	/**
	 * Pings sent since the last ping ack or connect ack; restartSocket also resets it.
	 */
	private int pingSendCounts = 0;
	/**
	 * Seconds between IP-check alarms; 3600 puts each check one hour ahead.
	 */
	private int ipCheckInterval = 3600;
	private int reportAckTime = 60;
	/**
	 * Attempts since the last clean connect ack. It picks the back-off sleep at the end of
	 * newUdpSocket and is reset only by an accepted connect.
	 */
	private int reconnectCount = 0;
	private PendingIntent pingIntent;
	private PendingIntent checkIpIntent;
	private BroadcastReceiver receiver;
	private BroadcastReceiver openedReceiver;
	/**
	 * volatile so that startConnect, running on another thread, sees the retry thread stored by
	 * newUdpSocket.
	 */
	private volatile ConnectThread connectThread;
	/**
	 * Created lazily by addCallback. onServiceResponse posts code 3001 to these only when the set
	 * is non-empty.
	 */
	HashSet<MobPushCallback<String>> callbacks;
	/**
	 * Set by every ping call. onServiceAliveCheck clears it and queues message 3, which pings only
	 * if nothing set it again in the meantime.
	 */
	boolean pingPending = false;
	private ExtraRequestHandler extraHandler;


	public PushSocketService() {
		// stopped is restored before anything runs, so a service stopped earlier does not connect
		// in onRun or startConnect.
		stopped = isStopped();
		pingHandler = new Handler(looper, createCallback());
	}

	private Handler.Callback createCallback() {
		return new PushHandlerCallback(this);
	}

	public void setListener(PushEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Writes the setting here and also sends code 2004, whose branch in doWithClientRequest writes
	 * the same setting again.
	 */
	public boolean setDisabled(boolean disabled) throws Throwable {
		com.mob.pushsdk.biz.PushSettings.setDisabled(disabled);
		Message msg = new Message();
		msg.what = 2004;
		Bundle d = new Bundle();
		d.putBoolean("disable", disabled);
		msg.setData(d);
		return sendToService(msg);
	}

	/**
	 * Code 2001 closes the socket on the service side, and the receive loop then sees stopped and
	 * exits.
	 */
	public boolean stop() throws Throwable {
		com.mob.pushsdk.biz.PushSettings.setStopped(true);
		Message msg = new Message();
		msg.what = 2001;
		return sendToService(msg);
	}

	public boolean start2() throws Throwable {
		com.mob.pushsdk.biz.PushSettings.setStopped(false);
		Message msg = new Message();
		msg.what = 2002;
		return sendToService(msg);
	}

	public boolean isStopped() {
		return com.mob.pushsdk.biz.PushSettings.isStopped();
	}

	/**
	 * A null callback is not stored, but a CallbackThread is still started with it.
	 */
	public void addCallback(MobPushCallback<String> callback) throws Throwable {
		if (callbacks == null) {
			callbacks = new HashSet<MobPushCallback<String>>();
		}
		if (callback != null) {
			callbacks.add(callback);
		}
		new CallbackThread(this,callback).start();
	}

	/**
	 * Code 1003 is not handled here: doWithClientRequest passes it straight to the callback it was
	 * given.
	 */
	public boolean sendBundle(Bundle bundle) throws Throwable {
		Message msg = new Message();
		msg.what = 1003;
		msg.setData(bundle);
		return sendToService(msg);
	}

	/**
	 * The alias and tag calls, codes 3002 to 3008, have no branch in doWithClientRequest, so they
	 * reach ExtraRequestHandler. Their replies come back as OPERATE_ALIAS or OPERATE_TAGS intents.
	 */
	public boolean setAlias(String alias) throws Throwable {
		Message msg = new Message();
		msg.what = 3002;
		Bundle d = new Bundle();
		d.putString("alias", alias);
		msg.setData(d);
		return sendToService(msg);
	}

	public boolean unsetAlias() throws Throwable {
		Message msg = new Message();
		msg.what = 3003;
		return sendToService(msg);
	}

	public boolean clearAlias() throws Throwable {
		Message msg = new Message();
		msg.what = 3004;
		return sendToService(msg);
	}

	public boolean setTags(String[] tags) throws Throwable {
		Message msg = new Message();
		msg.what = 3005;
		Bundle d = new Bundle();
		d.putStringArray("tags", tags);
		msg.setData(d);
		return sendToService(msg);
	}

	public boolean cleanTags() throws Throwable {
		Message msg = new Message();
		msg.what = 3006;
		return sendToService(msg);
	}

	public boolean deleteTags(String[] tags) throws Throwable {
		Message msg = new Message();
		msg.what = 3007;
		Bundle d = new Bundle();
		d.putStringArray("tags", tags);
		msg.setData(d);
		return sendToService(msg);
	}

	public boolean listTags() throws Throwable {
		Message msg = new Message();
		msg.what = 3008;
		return sendToService(msg);
	}

	/**
	 * Code 2003 marks the id as arrived in MessageAckManager.
	 */
	private boolean acknowledgeMessage(String id) throws Throwable {
		Message msg = new Message();
		msg.what = 2003;
		Bundle d = new Bundle();
		d.putString("messageId", id);
		msg.setData(d);
		return sendToService(msg);
	}

	/**
	 * The notification travels as a Serializable extra; code 2102 adds it to LocalNotificationPool
	 * if it is still present.
	 */
	public boolean showNotification(MobPushLocalNotification localNotification) throws Throwable {
		Message msg = new Message();
		msg.what = 2102;
		Bundle d = new Bundle();
		d.putSerializable("notification", localNotification);
		msg.setData(d);
		return sendToService(msg);
	}

	/**
	 * Code 2101 removes the notification with this id from LocalNotificationPool.
	 */
	public boolean cancelNotification(int id) throws Throwable {
		Message msg = new Message();
		msg.what = 2101;
		Bundle d = new Bundle();
		d.putInt("notificationId", id);
		msg.setData(d);
		return sendToService(msg);
	}

	public boolean clearNotifications() throws Throwable {
		Message msg = new Message();
		msg.what = 2103;
		return sendToService(msg);
	}

	/**
	 * Every code not matched below goes to an ExtraRequestHandler that is created on first use.
	 */
	@Override
	protected void doWithClientRequest(Message request, Handler.Callback callback) {
		if (request.what == 2001) {
			// The request is ignored when already stopped. Closing the socket makes the blocked
			// receive throw, so the receive loop ends.
			if (!stopped) {
				stopped = true;
				if(socket != null) {
					socket.close();
				}
				com.mob.pushsdk.biz.PushSettings.setStopped(true);
			}
		} else if (request.what == 2002) {
			// Only a stopped service restarts, and it starts with force set to true, unlike onRun.
			if (stopped) {
				stopped = false;
				com.mob.pushsdk.biz.PushSettings.setStopped(false);
				startConnect(true);
			}
		} else if (request.what == 2004) {
			Bundle d = request.getData();
			if (d != null) {
				com.mob.pushsdk.biz.PushSettings.setDisabled(d.getBoolean("disable"));
			}
		} else if (request.what == 1003) {
			callback.handleMessage(request);
		} else if(request.what == 2003) {
			Bundle d = request.getData();
			if (d != null) {
				MessageAckManager.getInstance().markArrived(d.getString("messageId"),true);
			}
		} else if (request.what == 2102) {
			Bundle d = request.getData();
			if(d != null) {
				MobPushLocalNotification lc = (MobPushLocalNotification) d.getSerializable("notification");
				if(lc != null)
					LocalNotificationPool.getInstance().addNotification(lc);
			}
		} else if(request.what == 2103) {
			LocalNotificationPool.getInstance().clearNotifications();
		} else if (request.what == 2101) {
			Bundle d = request.getData();
			if (d != null) {
				int nid = d.getInt("notificationId");
				LocalNotificationPool.getInstance().removeNotification(nid);
			}
		} else {
			if(extraHandler == null)
				extraHandler = new ExtraRequestHandler();
			extraHandler.handle(request, callback);
		}
	}

	@Override
	protected void onServiceResponse(Message msg) {
		super.onServiceResponse(msg);

		// An unmapped code, 3001 included, leaves the action empty, and that intent still reaches
		// the listener.
		String ac = "";
		com.mob.pushsdk.biz.PushLog.getInstance().d("PushService onServiceResponse what = " + msg.what);
		if (msg.what == 1001) {
			ac = "com.mob.push.intent.MESSAGE_RECEIVED";

		} else if (msg.what == 1002) {
			ac = "com.mob.push.intent.NOTIFICATION_RECEIVED";

		} else if (msg.what == 1003) {
			ac = "com.mob.push.intent.NOTIFICATION_OPENED";

		} else {
			// 1004 is the connect notice sent by newUdpSocket; it produces no intent.
			if(msg.what == 1004)
				return;
			if(msg.what == 3001) {
				if(callbacks != null && callbacks.size() > 0)
				UIHandler.sendEmptyMessage(0,new CallbackNotifier(this,msg));
			} else {
				if(msg.what == 3004 || msg.what == 3003 || msg.what == 3002) {
					ac = "com.mob.push.intent.OPERATE_ALIAS";
				} else if(msg.what == 3005 || msg.what == 3007
						|| msg.what == 3008 || msg.what == 3006) {
					ac = "com.mob.push.intent.OPERATE_TAGS";
				}
			}
		}
		Intent intent = new Intent();
		intent.setAction(ac);
		Bundle b = msg.getData();
		// className is removed from the bundle before the bundle is copied into the intent extras.
		if(b != null)
			b.remove("className");
		intent.putExtras(msg.getData());
		if (listener != null && listener.isEnabled()) {
			// A custom message (1001) is acknowledged only while a listener is set and enabled,
			// and always before the listener sees it.
			if(msg.what == 1001) {
				MobPushCustomMessage cm = ResHelper.forceCast(b.get("msg"),null);
				if(cm != null) {
					try {
						acknowledgeMessage(cm.getMessageId());
					} catch(Throwable t) {
						com.mob.pushsdk.biz.PushLog.getInstance().d(t);
					}
				}
			}
			listener.onReceive(MobSDK.getContext(), intent);
		}
	}

	/**
	 * Registers the opened-notification receiver and attaches this service to PushMessageHandler
	 * before the first connect. That connect is not forced, unlike the restart after code 2002.
	 */
	@Override
	protected final void onRun() {
		super.onRun();
		openedReceiver = new NotificationOpenedReceiver(this);
		registerAppReceiver(openedReceiver,new IntentFilter("com.mob.push.intent.NOTIFICATION_OPENED"));
		LocalNotificationPool.getInstance();
		PushMessageHandler.getInstance().attach(this);
		startConnect(false);
	}

	/**
	 * Called on network and memory callbacks. Example: a ping since the last check, with
	 * pingInterval 180, queues message 3 for 180000 ms; the ping runs then only if no other ping
	 * set the flag first.
	 */
	@Override
	protected void onServiceAliveCheck() {
		com.mob.pushsdk.biz.PushLog.getInstance().d("pushService onServiceAliveCheck alive = " + pingPending +
				", pingInterval = " + pingInterval);
		if(pingPending) {
			pingPending = false;
			pingHandler.sendEmptyMessageDelayed(3, pingInterval * 1000);
		}
	}

	/**
	 * Both branches reset the ping counter. An open socket is only closed: the blocked receive
	 * then throws, which ends the receive loop and leads into the reconnect path of newUdpSocket.
	 * With no open socket, a new connect thread is started instead, unless one is still alive.
	 */
	private void restartSocket() {
		pingSendCounts = 0;
		com.mob.pushsdk.biz.PushLog.getInstance().d("pushService restartSocket socket isClosed = " + (socket == null ? null : socket.isClosed()));
		if(socket != null && !socket.isClosed()) {
			socket.close();
		} else {
			socket = null;
			startConnect(false);
		}
	}

	private void startConnect(boolean force) {
		if(!stopped) {
			lastNetworkType = getNetworkTypeCode();
			// Type 0 means no recognised network, so no attempt is made. A connect thread that is
			// still alive, linked or waiting out its back-off, retries by itself.
			if (lastNetworkType != 0 && (connectThread == null || !connectThread.isAlive())) {
				connectThread = new ConnectThread(this, force);
				connectThread.start();
			}
		}
	}

	/**
	 * One connect attempt, followed by a retry on a new ConnectThread, which takes the lock once
	 * this one returns, so the stack does not grow. Returns without retrying when stopped,
	 * offline, without a token, or without a server IP.
	 */
	void newUdpSocket(boolean forceGetToken) {
		// Becomes true on a 4006 or 4007 status and is passed as the force flag of the retry
		// ConnectThread.
		boolean needForceToken = false;
		if (stopped) {
			com.mob.pushsdk.biz.PushLog.getInstance().d("pushService newUdpSocket isStopped");
			return;
		}
		lastNetworkType = getNetworkTypeCode();
		if (lastNetworkType == 0) {
			com.mob.pushsdk.biz.PushLog.getInstance().d("pushService lastNetworkType is 0");
			return;
		}
		com.mob.pushsdk.biz.PushLog.getInstance().d("pushService newUdpSocket forceFreshToken = " + forceGetToken);
		// A null map or an empty token ends the attempt with no retry scheduled, so the next
		// connect needs startConnect or restartSocket.
		HashMap<String, Object> connectConfig = com.mob.pushsdk.biz.ConnectConfigManager.getConnectConfig(forceGetToken);
		String token = null;
		if(connectConfig != null) {
			token = (String) connectConfig.get("token");
		}
		if (TextUtils.isEmpty(token)) {
			com.mob.pushsdk.biz.PushLog.getInstance().d("pushService newUdpSocket token is null");
			return;
		}
		// If the node list is empty or malformed, serverIp and the ping settings keep their values
		// from an earlier attempt.
		int linkSoTimeout = parseConnectConfig(connectConfig.get("nodes"));
		if (TextUtils.isEmpty(serverIp)) {
			com.mob.pushsdk.biz.PushLog.getInstance().d("pushService newUdpSocket serverIp is null");
			return;
		}
		MessageAckManager.getInstance().setReportAckTime(reportAckTime);
		try {
			// All clients get code 1004 before the socket opens; a failure here is logged and the
			// connect still goes ahead.
			Message msgConnected = new Message();
			msgConnected.what = 1004;
			sendToAllClients(msgConnected);
			MessageAckManager.getInstance();
		} catch(Throwable t) {
			com.mob.pushsdk.biz.PushLog.getInstance().d(t);
		}
		PushMessageHandler.getInstance().setConfig(com.mob.pushsdk.biz.ConnectConfigManager.getCachedConfig());
		com.mob.pushsdk.biz.PushLog.getInstance().d("pushService token = ***, ip = " + serverIp + ":" + port + ", pingInterval = " + pingInterval +
				", pingTimeoutCounts = " + pingTimeoutCounts + ", linkSoTimeout = " + linkSoTimeout);
		try {
			socket = new DatagramSocket();
			// linkSoTimeout is in seconds and bounds only the wait for the connect ack. The
			// receive loop below switches to no timeout.
			socket.setSoTimeout(linkSoTimeout * 1000);
			InetAddress serverAddress = InetAddress.getByName(serverIp);
			InetSocketAddress socketAddress = new InetSocketAddress(serverAddress, port);
			socket.connect(socketAddress);
			socket.setReuseAddress(true);
			com.mob.pushsdk.biz.PushLog.getInstance().d("pushService connect local " + (socket == null ? null : (socket.getLocalAddress() + "" + socket.getLocalPort())));
			//发送Connect報文
			ByteBuffer bb = ByteBuffer.allocate(26);
			bb.put((byte) 1);
			bb.put(token.getBytes());
			DatagramPacket dp = new DatagramPacket(bb.array(), bb.capacity(), socketAddress);
			socket.send(dp);

			// Ack layout: byte 0 is the opcode, bytes 1 and 2 give the error length, and error
			// JSON starts at byte 3.
			byte[] localReceiveData = new byte[32 * 4];
			DatagramPacket connectAckPacket = new DatagramPacket(localReceiveData, localReceiveData.length);
			socket.receive(connectAckPacket);

			localReceiveData = connectAckPacket.getData();
			com.mob.pushsdk.biz.PushLog.getInstance().d("pushService connectAck = " + localReceiveData[0]);
			// Any reply to the connect clears the ping count, whatever its opcode.
			pingSendCounts = 0;
			// 2: connect ack
			if (2 == Protocol.parse(localReceiveData[0])) {
				int errorMsgSize = Protocol.fromBytes(new byte[]{localReceiveData[1], localReceiveData[2]}, 0);
				// An ack with no error clears the back-off and queues message 1 to arm pings, then
				// reads until stopped or an I/O error.
				if (errorMsgSize <= 0) {
					reconnectCount = 0;
					pingHandler.sendEmptyMessage(1);
					byte[] receiveData = new byte[1024];
					com.mob.pushsdk.biz.PushLog.getInstance().d("pushService receive msg isStopped = " + stopped);
					while (!stopped) {
						try {
							// Packet length is not used, so zeroing keeps bytes from a longer
							// earlier packet out of a shorter one.
							Arrays.fill(receiveData, (byte)0);
							DatagramPacket pack = new DatagramPacket(receiveData, receiveData.length);
							socket.setSoTimeout(0);
							socket.receive(pack);
							receiveData = pack.getData();
							int optCode = Protocol.parse(receiveData[0]);
							com.mob.pushsdk.biz.PushLog.getInstance().d("pushService receive msg protocol = " + optCode);
							// 4: ping ack, 5: push message
							if (4 == optCode) {
								errorMsgSize = Protocol.fromBytes(new byte[] {receiveData[1], receiveData[2]}, 0);
								com.mob.pushsdk.biz.PushLog.getInstance().d("pushService receive pingAck length = " + errorMsgSize +
										", pingSendCounts = " + pingSendCounts);
								// Every ping ack counts as an answer, even one that carries an
								// error.
								pingSendCounts = 0;
								if(errorMsgSize > 0) {
									// The length is capped to what the 1024-byte buffer holds
									// after the 3-byte header, so 2000 becomes 1021.
									if(errorMsgSize > receiveData.length - 3) {
										errorMsgSize = receiveData.length - 3;
									}
									byte[] errorData = new byte[errorMsgSize];
									System.arraycopy(receiveData, 3, errorData, 0, errorMsgSize);
									String json = new String(errorData, "UTF-8");
									HashMap<String, Object> res = new Hashon().fromJson(json);
									if(res != null) {
										int status = ResHelper.forceCast(res.get("status"),0);
										if (status == 4006 || status == 4007) {
											needForceToken = true;
										}
									}
									com.mob.pushsdk.biz.PushLog.getInstance().d("pushService receive pingAck errorMsg = " + new String(errorData, "UTF-8"));
									// A ping ack with an error body ends the link; the finally
									// block closes the socket and a retry follows.
									break;
								}
							} else if (5 == optCode) {
								errorMsgSize = Protocol.fromBytes(new byte[] {receiveData[1], receiveData[2]}, 0);
								com.mob.pushsdk.biz.PushLog.getInstance().d("pushService receive msg length = " + errorMsgSize);
								if(errorMsgSize > 0) {
									if(errorMsgSize > receiveData.length - 3) {
										errorMsgSize = receiveData.length - 3;
									}
									byte[] pushData = new byte[errorMsgSize];
									System.arraycopy(receiveData, 3, pushData, 0, errorMsgSize);
									// Push payloads skip the 3-byte header and go to
									// PushMessageHandler on this thread, so a slow handler delays
									// the next receive.
									PushMessageHandler.getInstance().handlePushData(pushData);
								}
							}
						} catch (SocketException s) {
							com.mob.pushsdk.biz.PushLog.getInstance().d(s);
							break;
						} catch (UnknownHostException se) {
							com.mob.pushsdk.biz.PushLog.getInstance().d(se);
							break;
						} catch (IOException e) {
							com.mob.pushsdk.biz.PushLog.getInstance().d(e);
							break;
						}
					}
				} else {
					// Same cap against the 128-byte ack buffer: at most 125 bytes of error JSON.
					if(errorMsgSize > localReceiveData.length - 3) {
						errorMsgSize = localReceiveData.length - 3;
					}
					byte[] errorData = new byte[errorMsgSize];
					System.arraycopy(localReceiveData, 3, errorData, 0, errorMsgSize);
					String json = new String(errorData, "UTF-8");
					HashMap<String, Object> res = new Hashon().fromJson(json);
					if(res != null) {
						int status = ResHelper.forceCast(res.get("status"),0);
						if (status == 4006 || status == 4007) {
							needForceToken = true;
						}
					}
					com.mob.pushsdk.biz.PushLog.getInstance().d("pushService connectAck errorMsg = " + new String(errorData, "UTF-8"));
				}
			}
		} catch (SocketException e) {
			com.mob.pushsdk.biz.PushLog.getInstance().d(e);
		} catch (IOException e) {
			com.mob.pushsdk.biz.PushLog.getInstance().d(e);
		} catch (Throwable t) {
			com.mob.pushsdk.biz.PushLog.getInstance().d(t);
		} finally {
			// The socket is closed and cleared on every path, so ping sends nothing until the next
			// connect succeeds.
			if(socket != null) {
				socket.close();
			}
			socket = null;
		}
		// Message 2 unregisters the PING and CHECK_IP receiver after every attempt, whether it
		// linked or not.
		pingHandler.sendEmptyMessage(2);
		try {
			// The sleeps add up: counts 4 to 6 wait 5 s, 7 to 10 wait 15 s, 11 to 15 wait 45 s, 16
			// to 30 wait 105 s, and above 30 wait 285 s.
			if(reconnectCount > 3) {
				Thread.sleep(5000);
			}
			if(reconnectCount > 6) {
				Thread.sleep(10000);
			}
			if(reconnectCount > 10) {
				Thread.sleep(30000);
			}
			if(reconnectCount > 15) {
				Thread.sleep(60000);
			}
			if(reconnectCount > 30) {
				Thread.sleep(3 * 60000);
			}
			reconnectCount++;
			// Started before it is stored in connectThread, so startConnect may still see this
			// thread alive for a moment; it does not start another then.
			ConnectThread retry = new ConnectThread(this, needForceToken);
			retry.start();
			connectThread = retry;
		} catch(Throwable t) {
			com.mob.pushsdk.biz.PushLog.getInstance().d(t);
		}
	}

	/**
	 * Reads only the first node. A wrong type in the list or its entries is caught and logged,
	 * leaving the fields changed so far. Returns reConnectTime in seconds, with 30 as the default.
	 */
	private int parseConnectConfig(Object object) {
		int linkSoTimeout = 30;
		try {
			List<HashMap<String, Object>> res = (List<HashMap<String, Object>>) object;
			if(res != null && !res.isEmpty()) {
				HashMap<String, Object> map = res.get(0);
				serverIp = (String) map.get("ip");
				if(serverIp != null) {
					serverIp = serverIp.trim();
				}
				port = ResHelper.forceCast(map.get("port"),0);
				pingInterval = ResHelper.forceCast(map.get("heartSpaceTime"),180);
				pingTimeoutCounts = ResHelper.forceCast(map.get("serverCloseSpace"),11);
				reportAckTime = ResHelper.forceCast(map.get("reportAckTime"),60);
				linkSoTimeout = ResHelper.forceCast(map.get("reConnectTime"), 30);
				// A missing relevanceActive value counts as 1, which means active.
				boolean active = ResHelper.forceCast(map.get("relevanceActive"), 1) == 1;
				updateRelevance(active);

			}
		} catch(Throwable t) {
			com.mob.pushsdk.biz.PushLog.getInstance().d(t);
		}
		return linkSoTimeout;
	}

	/**
	 * Runs RelevanceLockAction under a file lock on .sl in the cache root; failures are only
	 * logged.
	 */
	private void updateRelevance(boolean active) {
		try {
			File f = new File(ResHelper.getCacheRoot(MobSDK.getContext()), ".sl");
			runWithFileLock(f, new RelevanceLockAction(this,active));
		} catch(Throwable t) {
			com.mob.pushsdk.biz.PushLog.getInstance().d(t);
		}
	}


	@Override
	protected final void onMemoryTrim(int networkType) {
		super.onMemoryTrim(networkType);
		onServiceAliveCheck();
		// The first reading is only recorded. Any later change restarts the socket.
		if(networkType != lastNetworkType) {
			// The IP baseline is refreshed on every type change, so checkIpChanged does not
			// restart again for the same switch.
			lastIp = DeviceHelper.getInstance(MobSDK.getContext()).getIPAddress();
			com.mob.pushsdk.biz.PushLog.getInstance().d("onNetworkChanged type = " + networkType +  ", lastNetworkType = " + lastNetworkType);
			if(lastNetworkType == -1) {
				lastNetworkType = networkType;
			} else {
				lastNetworkType = networkType;
				restartSocket();

			}
		}
	}

	/**
	 * Queued as message 1 after each accepted connect. The receiver object is reused, and both
	 * alarms are scheduled again with their earlier PendingIntents cancelled.
	 */
	final void registerPingReceivers() {
		if(receiver == null)
			receiver = createReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mob.push.intent.PING");
		filter.addAction("com.mob.push.intent.CHECK_IP");
		registerAppReceiver(receiver, filter);
		scheduleHeartbeat();
		scheduleIpCheck();
	}

	/**
	 * From Android 13 the receiver is registered as not exported. The alarms send broadcasts that
	 * name this package, so they still arrive.
	 */
	private static void registerAppReceiver(BroadcastReceiver r, IntentFilter filter) {
		Context context = MobSDK.getContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(r, filter);
		}
	}

	/**
	 * Errors, such as unregistering a receiver that was never registered, are swallowed, so
	 * message 2 may run after any attempt.
	 */
	final void unregisterPingReceivers() {
		if(receiver != null)
		try {
			MobSDK.getContext().unregisterReceiver(receiver);
		} catch(Throwable t) {
			
		}
	}

	final void checkIpChanged() {
		String newIp = DeviceHelper.getInstance(MobSDK.getContext()).getIPAddress();
		if(lastIp != null && !"0.0.0.0".equals(lastIp)) {
			com.mob.pushsdk.biz.PushLog.getInstance().d("checkIpChanged lastIp = " + lastIp + ", now = " + newIp);
			if (!lastIp.equals(newIp)) {
				lastIp = newIp;
				restartSocket();
			}
		} else {
			lastIp = newIp;
		}
	}

	private BroadcastReceiver createReceiver() {
		return new PingReceiver(this);
	}

	/**
	 * pingPending is set first, even when no packet goes out. Unless past the timeout count, a
	 * one-byte opcode 3 packet is sent only on a connected open socket, which also re-arms the
	 * heartbeat. A failed send restarts the socket.
	 */
	final void ping() {
		pingPending = true;
		//發送ping包
		com.mob.pushsdk.biz.PushLog.getInstance().d("pushService ping pingSendCounts = " + pingSendCounts + ", pingTimeoutCounts = " + pingTimeoutCounts);
		if (pingSendCounts > pingTimeoutCounts) {
			restartSocket();
		} else {

			ByteBuffer bb = null;
			try {
				if (socket != null && socket.isConnected() && !socket.isClosed()) {
					InetAddress serverAddress = InetAddress.getByName(serverIp);
					InetSocketAddress socketAddress = new InetSocketAddress(serverAddress, port);
					bb = ByteBuffer.allocate(1);
					bb.put((byte) 3);
					DatagramPacket dp = new DatagramPacket(bb.array(), bb.capacity(), socketAddress);
					socket.send(dp);
					pingSendCounts++;
					scheduleHeartbeat();
					com.mob.pushsdk.biz.PushLog.getInstance().d("pushService ping send socket = " + (socket == null ? null : (socket.getLocalAddress() + "" + socket.getLocalPort())));
				}
			} catch(Throwable t) {
				com.mob.pushsdk.biz.PushLog.getInstance().d(t);
				com.mob.pushsdk.biz.PushLog.getInstance().d("pushService ping pingSendCounts = " + pingSendCounts);
				restartSocket();
			}
		}
	}

	/**
	 * Wake-up alarm pingInterval seconds ahead: idle-allowed from Android 6, exact from 4.4, plain
	 * before that. Cancelling the old PendingIntent keeps only one ping alarm pending.
	 */
	private void scheduleHeartbeat() {
		AlarmManager am = (AlarmManager) MobSDK.getContext().getSystemService(Context.ALARM_SERVICE);
		if(pingIntent != null) {
			am.cancel(pingIntent);
		}
		pingIntent = PendingIntent.getBroadcast(MobSDK.getContext(), 0,
				new Intent("com.mob.push.intent.PING").setPackage(MobSDK.getContext().getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerAtTime = SystemClock.elapsedRealtime() + pingInterval * 1000L;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pingIntent);
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pingIntent);
		else
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pingIntent);
	}

	/**
	 * Works like scheduleHeartbeat with ipCheckInterval. Its own action keeps it separate from the
	 * ping alarm, even though both use request code 0.
	 */
	final void scheduleIpCheck() {
		AlarmManager am = (AlarmManager) MobSDK.getContext().getSystemService(Context.ALARM_SERVICE);
		if(checkIpIntent != null) {
			am.cancel(checkIpIntent);
		}
		checkIpIntent = PendingIntent.getBroadcast(MobSDK.getContext(), 0,
				new Intent("com.mob.push.intent.CHECK_IP").setPackage(MobSDK.getContext().getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerAtTime = SystemClock.elapsedRealtime() + ipCheckInterval * 1000L;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, checkIpIntent);
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, checkIpIntent);
		else
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, checkIpIntent);
	}

	/**
	 * Any other string, null or 5G included, gives 0, which startConnect and newUdpSocket treat as
	 * offline.
	 */
	private int getNetworkTypeCode() {
		int type = 0;
		String typeStr = DeviceHelper.getInstance(MobSDK.getContext()).getNetworkType();
		if ("wifi".equalsIgnoreCase(typeStr)) {
			type = 1;
		} else if ("4G".equalsIgnoreCase(typeStr)) {
			type = 4;
		} else if ("3G".equalsIgnoreCase(typeStr)) {
			type = 3;
		} else if ("2G".equalsIgnoreCase(typeStr)) {
			type = 2;
		}
		return type;
	}

	@Override
	protected int getServiceType() {
		return 1;
	}

	@Override
	protected final void onServiceDestroy() {
		releaseTasks();
		// The link ends with the service: no retry follows, and its receivers and alarms go.
		stopped = true;
		if(socket != null)
			socket.close();
		unregisterPingReceivers();
		MobSDK.getContext().unregisterReceiver(openedReceiver);
		AlarmManager am = (AlarmManager) MobSDK.getContext().getSystemService(Context.ALARM_SERVICE);
		if(pingIntent != null)
			am.cancel(pingIntent);
		if(checkIpIntent != null)
			am.cancel(checkIpIntent);
		super.onServiceDestroy();
	}

	@Override
	protected final void onServiceTaskRemoved() {
		releaseTasks();
		super.onServiceTaskRemoved();
	}

	/**
	 * Low-memory callbacks also serve as chances to run the alive check.
	 */
	@Override
	protected final void onLowMemory2() {
		super.onLowMemory2();
		onServiceAliveCheck();
	}

	@Override
	protected final void onTrimMemory2(int level) {
		super.onTrimMemory2(level);
		onServiceAliveCheck();
	}

	private void releaseTasks() {
		PushMessageHandler.getInstance().release();
	}

	/**
	 * Creates the file and its parent directory if needed. If lock returns true, the action's
	 * result decides ownership: false releases the lock here, and true leaves it held after
	 * return. Any failure is logged as a warning.
	 */
	public static final void runWithFileLock(File file, LockAction run) {
		try {
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if(!file.exists()) {
				file.createNewFile();
			}
			FileLocker lock = new FileLocker();
			lock.setLockFile(file.getAbsolutePath());
			if(lock.lock(true)) {
				boolean need = run.run(lock);
				if(!need) {
					lock.release();
				}
			}
		} catch(Throwable t) {
			MobLog.getInstance().w(t);
		}
	}

}
