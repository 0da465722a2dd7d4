/*
 * Runs PushSocketService against a local PushNode and checks the path from its socket to the
 * listener. This covers pushed messages and their acknowledgement, heartbeat pings and reconnects,
 * stop and start, network changes, alias and tag requests, notifications and the registration
 * callback. Setup creates the service with Wi-Fi active and a listener that records every intent
 * in heard. It then waits until the node has one connection and a PingReceiver is registered. The
 * socket work runs on other threads, so every check polls through waitFor, which idles the main
 * looper between 10 ms sleeps. A check that expects nothing waits a bounded time and then asserts
 * nothing more came. The size of node.tokens is read as the number of connections made.
 */
package com.mob.pushsdk.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushLocalNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pushnode.PushNode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushSocketServiceTest {

	private Application app;
	private PushNode node;
	private ServiceController<PushSocketService> controller;
	private PushSocketService service;
	/**
	 * Every intent the listener received, in arrival order; the polling lambdas read it while it
	 * grows.
	 */
	private final List<Intent> heard = new ArrayList<Intent>();

	/**
	 * Marks a connected, available network as active. type is a ConnectivityManager constant and
	 * subtype a TelephonyManager one.
	 */
	private void network(int type, int subtype) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	@Before
	public void startServiceAsAndroidDoes() throws Exception {
		app = RuntimeEnvironment.getApplication();
		node = new PushNode();
		// Wi-Fi is set before create, so the service starts with a network. The tests that change
		// it then broadcast CONNECTIVITY_ACTION.
		network(ConnectivityManager.TYPE_WIFI, 0);
		controller = Robolectric.buildService(PushSocketService.class).create();
		service = controller.get();
		service.setListener(new PushEventListener() {
			@Override
			public boolean isEnabled() {
				return true;
			}

			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		});
		// The link counts as up once the node has exactly one connection and a PingReceiver
		// listens for the ping action.
		assertTrue(waitFor(() -> node.tokens.size() == 1 && linkUp()));
	}

	@After
	public void stopService() throws Throwable {
		// The service is stopped before it is destroyed, and the node is closed last.
		service.stop();
		controller.destroy();
		node.close();
	}

	private boolean linkUp() {
		// getReceiversForIntent lists the registered receivers whose filter matches the intent.
		for (android.content.BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent("com.mob.push.intent.PING"))) {
			if (receiver instanceof PingReceiver) {
				return true;
			}
		}
		return false;
	}

	private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 steps of 10 ms gives a limit of about 5 s, not counting idle time.
		return waitFor(done, 500);
	}

	/** Runs the main looper until done, for at most steps times 10 ms. */
	private static boolean waitFor(BooleanSupplier done, int steps) throws InterruptedException {
		// The condition is checked before each step, so one that already holds returns at once. A
		// final check after the loop gives the result, so a timeout returns false rather than
		// throwing.
		for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return done.getAsBoolean();
	}

	/** Sends a ping as the heartbeat alarm does, and waits until the node has it or is connected to anew. */
	private void ping() throws InterruptedException {
		// Both counts are read before the broadcast, so any growth after it is taken as this
		// ping's effect.
		int pings = node.pings, connects = node.tokens.size();
		// setPackage limits the broadcast to this app. Robolectric delivers it when waitFor idles
		// the main looper.
		app.sendBroadcast(new Intent("com.mob.push.intent.PING").setPackage(app.getPackageName()));
		assertTrue(waitFor(() -> node.pings > pings || node.tokens.size() > connects));
		Thread.sleep(20);
	}

	/** The count-th intent with that action that the listener heard, once it has heard it. */
	private Intent heard(String action, int count) throws InterruptedException {
		// Rebuilt on each poll because heard keeps growing.
		List<Intent> matching = new ArrayList<Intent>();
		waitFor(() -> {
			matching.clear();
			for (Intent intent : heard) {
				if (action.equals(intent.getAction())) {
					matching.add(intent);
				}
			}
			return matching.size() >= count;
		});
		// If the wait times out with fewer matches, get throws IndexOutOfBoundsException, failing
		// the test.
		return matching.get(count - 1);
	}

	@Test
	public void pushedCustomMessageReachesListenerAndIsAcknowledged() throws Exception {
		// Type 1001 is the custom message the listener gets as MESSAGE_RECEIVED with a
		// MobPushCustomMessage.
		String message = "{\"type\":1001,\"id\":\"m1\",\"content\":\"new book\"}";
		node.push(message);
		Intent received = heard("com.mob.push.intent.MESSAGE_RECEIVED", 1);
		assertEquals("new book", ((MobPushCustomMessage) received.getSerializableExtra("msg")).getContent());

		// Acknowledged: the same message pushed again is not handed on twice.
		assertTrue(waitFor(() -> MessageAckManager.getInstance().isArrived("m1")));
		node.push(message);
		node.push("{\"type\":1001,\"id\":\"m2\",\"content\":\"next\"}");
		// Expected to time out after about 0.5 s: m1 once plus m2 makes 2 intents, and the
		// repeated m1 adds none.
		waitFor(() -> heard.size() > 2, 50);
		assertEquals(2, heard.size());
	}

	@Test
	public void answeredPingsKeepTheLinkAndUnansweredOnesRestartIt() throws Exception {
		// Thirteen answered pings in a row should leave the first connection in place.
		for (int i = 0; i < 13; i++) {
			ping();
		}
		assertEquals(1, node.tokens.size());

		// The count may stand at 1 when an ack came before the send was counted.
		node.setAnswersPings(false);
		// Eleven unanswered pings still keep the one connection; the 12th, or at the latest the
		// 13th, should make the service connect again.
		for (int i = 0; i < 11; i++) {
			ping();
		}
		assertEquals(1, node.tokens.size());
		ping();
		if (node.tokens.size() == 1) {
			ping();
		}
		assertEquals(2, node.tokens.size());
	}

	@Test
	public void errorStatusOnPingAckReconnectsWithFreshToken() throws Exception {
		// The node answers the next ping with status 4006. The service is expected to reconnect,
		// and the second token must differ from the first.
		node.failNextPing(4006);
		ping();
		assertTrue(waitFor(() -> node.tokens.size() == 2));
		assertNotEquals(node.tokens.get(0), node.tokens.get(1));
	}

	@Test
	public void stopClosesTheLinkAndStart2ConnectsAgain() throws Throwable {
		service.stop();
		// The PingReceiver must be unregistered and the stopped flag set. The following 0.5 s wait
		// then confirms that no reconnect happens on its own.
		assertTrue(waitFor(() -> !linkUp()));
		assertTrue(service.isStopped());
		waitFor(() -> node.tokens.size() > 1, 50);
		assertEquals(1, node.tokens.size());

		// start2 should connect once more and register a PingReceiver again.
		service.start2();
		assertTrue(waitFor(() -> node.tokens.size() == 2 && linkUp()));
	}

	@Test
	public void disabledPushReachesNoListener() throws Throwable {
		// With the disabled flag set, a pushed message must not reach the listener within about
		// 0.5 s.
		service.setDisabled(true);
		node.push("{\"type\":1001,\"id\":\"m3\",\"content\":\"muted\"}");
		waitFor(() -> !heard.isEmpty(), 50);
		assertTrue(heard.isEmpty());
	}

	@Test
	public void changedNetworkTypeRestartsTheSocket() throws Exception {
		// Moving from Wi-Fi to LTE and broadcasting the change should make the service open a
		// second connection.
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(waitFor(() -> node.tokens.size() == 2));
	}

	@Test
	public void networkChangeDuringBackOffAddsNoSecondConnectThread() throws Exception {
		// With the node closed, connection attempts are refused, and the service is left retrying.
		node.close();
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Five refused connects in a row, then the connect thread waits out its back-off.
		assertTrue(waitFor(() -> {
			// One reading per check: a retry thread may not be listed yet while the one before it ends.
			List<Thread> threads = connectThreads();
			// TIMED_WAITING is the state of a thread in Thread.sleep or a timed wait. Exactly one
			// such connect thread means the back-off has begun.
			return threads.size() == 1 && threads.get(0).getState() == Thread.State.TIMED_WAITING;
		}));

		// A second network change during the back-off is delivered once the looper is idled, and
		// must not start another connect thread.
		network(ConnectivityManager.TYPE_WIFI, 0);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, connectThreads().size());
	}

	private List<Thread> connectThreads() {
		List<Thread> threads = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only live ConnectThreads whose service field is this test's service are counted, so
			// threads left by earlier tests are ignored.
			if (thread instanceof ConnectThread && ((ConnectThread) thread).service == service && thread.isAlive()) {
				threads.add(thread);
			}
		}
		return threads;
	}

	@Test
	public void aliasAndTagsReachTheListenerWithTheirResult() throws Throwable {
		// Setting and then clearing the alias should give two OPERATE_ALIAS intents in that order:
		// "reader-7", then the empty string.
		service.setAlias("reader-7");
		service.clearAlias();
		assertEquals("reader-7", heard("com.mob.push.intent.OPERATE_ALIAS", 1).getStringExtra("alias"));
		assertEquals("", heard("com.mob.push.intent.OPERATE_ALIAS", 2).getStringExtra("alias"));

		// Setting three tags, deleting "poems" and listing gives three OPERATE_TAGS answers. The
		// third, from the list request, carries the two tags that remain.
		service.setTags(new String[]{"fables", "poems", "songs"});
		service.deleteTags(new String[]{"poems"});
		service.listTags();
		assertArrayEquals(new String[]{"fables", "songs"}, heard("com.mob.push.intent.OPERATE_TAGS", 3).getStringArrayExtra("tags"));
	}

	@Test
	public void localNotificationShownThenCancelled() throws Throwable {
		MobPushLocalNotification local = new MobPushLocalNotification();
		// 42 is used as the notification manager's id, so the checks and the cancel look it up by
		// that number.
		local.setNotificationId(42);
		local.setTitle("Bedtime");
		local.setContent("A story is waiting");
		service.showNotification(local);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(() -> shadowOf(manager).getNotification(42) != null));
		assertEquals("Bedtime", shadowOf(shadowOf(manager).getNotification(42)).getContentTitle());

		service.cancelNotification(42);
		assertTrue(waitFor(() -> shadowOf(manager).getNotification(42) == null));
	}

	@Test
	public void callbackGetsRegistrationIdOnMainLooper() throws Throwable {
		final List<String> ids = new ArrayList<String>();
		final List<Looper> loopers = new ArrayList<Looper>();
		// The registration id comes back through the callback. The test checks that it is not
		// empty and that it arrives on the main looper.
		service.addCallback(new MobPushCallback<String>() {
			@Override
			public void onCallback(String rid) {
				ids.add(rid);
				loopers.add(Looper.myLooper());
			}
		});
		assertTrue(waitFor(() -> !ids.isEmpty()));
		assertTrue(ids.get(0).length() > 0);
		assertSame(Looper.getMainLooper(), loopers.get(0));
	}

	@Test
	public void openingPushedNotificationBringsNotificationOpened() throws Exception {
		// Type 1002 is a notification message. Its extras are expected to come back as separate
		// extras when the notification is opened.
		node.push("{\"type\":1002,\"id\":\"n1\",\"title\":\"New fable\",\"content\":\"The Ant\",\"extras\":{\"bookId\":\"b9\"}}");
		heard("com.mob.push.intent.NOTIFICATION_RECEIVED", 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only this push has posted a notification in this test, so it is the first one listed.
		Notification posted = shadowOf(manager).getAllNotifications().get(0);

		// Sending the content intent stands in for a tap. Robolectric delivers the broadcast it
		// wraps, which the listener should then hear as NOTIFICATION_OPENED.
		posted.contentIntent.send();
		Intent opened = heard("com.mob.push.intent.NOTIFICATION_OPENED", 1);
		assertEquals("The Ant", opened.getStringExtra("content"));
		assertEquals("b9", opened.getStringExtra("bookId"));
	}
}
