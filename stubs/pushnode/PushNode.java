// Stand-in for a MobPush push node (the push server), which cannot be had here: a plain UDP server
// on this machine, at the address that push_node.properties gives. It acks a connect (op 2) and a
// ping (op 4), answers the next connect or ping with an error {"status":…} when told to, and
// pushes data (op 5) to the client that connected last. Each packet: op code, a 2-byte length, data.
package pushnode;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PushNode implements Closeable {
	private final DatagramSocket socket;
	private volatile SocketAddress client;
	private volatile int connectErrorStatus;
	private volatile int pingErrorStatus;
	private volatile boolean answersPings = true;
	/** The token of each connect, in order. */
	public final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
	/** Pings received, answered or not. */
	public volatile int pings;

	public PushNode() throws IOException {
		Properties setting = new Properties();
		try (InputStream in = PushNode.class.getResourceAsStream("/push_node.properties")) {
			setting.load(in);
		}
		socket = new DatagramSocket(new InetSocketAddress(setting.getProperty("ip"), Integer.parseInt(setting.getProperty("port"))));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "PushNode");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		byte[] buffer = new byte[1024];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				if (buffer[0] == 1) {
					client = packet.getSocketAddress();
					tokens.add(new String(buffer, 1, packet.getLength() - 1, StandardCharsets.UTF_8).trim());
					send(2, connectErrorStatus);
					connectErrorStatus = 0;
				} else if (buffer[0] == 3) {
					pings++;
					if (answersPings) {
						send(4, pingErrorStatus);
						pingErrorStatus = 0;
					}
				}
			} catch (IOException e) {
				// Closed, or the client went away: the loop's condition decides.
			}
		}
	}

	private void send(int op, int errorStatus) throws IOException {
		send(op, errorStatus == 0 ? new byte[0] : ("{\"status\":" + errorStatus + "}").getBytes(StandardCharsets.UTF_8));
	}

	private void send(int op, byte[] data) throws IOException {
		byte[] packet = new byte[3 + data.length];
		packet[0] = (byte) op;
		packet[1] = (byte) (data.length >> 8);
		packet[2] = (byte) data.length;
		System.arraycopy(data, 0, packet, 3, data.length);
		socket.send(new DatagramPacket(packet, packet.length, client));
	}

	/** Pushes data (op 5) to the client that connected last. */
	public void push(String data) throws IOException {
		send(5, data.getBytes(StandardCharsets.UTF_8));
	}

	public void failNextConnect(int status) {
		connectErrorStatus = status;
	}

	public void failNextPing(int status) {
		pingErrorStatus = status;
	}

	public void setAnswersPings(boolean answersPings) {
		this.answersPings = answersPings;
	}

	@Override
	public void close() {
		socket.close();
	}
}
