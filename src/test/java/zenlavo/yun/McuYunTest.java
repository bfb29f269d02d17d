package zenlavo.yun;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import zenlavo.Stubs;

public class McuYunTest {
	/**
	 * Listener events as strings. Stubs.await skips the ones a step does not look for, such as
	 * further keep events.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private final McuYunListener listener = new McuYunListener() {
		public void dispatchServer(String ipv4, int port) {
			events.add("dispatch " + ipv4 + " " + port);
		}

		public void dispatchError(int errID, String msg) {
			events.add("dispatchError " + errID);
		}

		public void connect_cb(boolean b) {
			events.add("connect " + b);
		}

		public void disconnect() {
			events.add("disconnect");
		}

		public void connectedDTRS() {
			events.add("login");
		}

		public void eventRecvData(String devUUID, byte[] buf) {
			events.add("recv " + devUUID + " " + Arrays.toString(buf));
		}

		public void eventKeep(long rtt) {
			// A negative rtt is kept in the text, so it never matches the "keep" the test waits
			// for.
			events.add(rtt >= 0 ? "keep" : "keep " + rtt);
		}

		public void eventSubscrDev(String devUUID) {
			events.add("subscr " + devUUID);
		}

		public void eventUnsubscrDev(String devUUID) {
			events.add("unsubscr " + devUUID);
		}

		public void eventIsOnline(String devUUID, boolean online) {
			events.add("online " + devUUID + " " + online);
		}
	};

	@Test
	public void linksThroughDispatchAndTalksToDevices() throws Exception {
		// Only dev-on is passed as online, so the server answers false for dev-off and echoes data
		// only for dev-on.
		Process server = Stubs.start("IotServer", "dev-on");
		McuYun yun = new McuYun("dpid-1");
		yun.addListener(listener);
		try {
			yun.getIotDispath();
			// The dispatch answer names the relay, but the test calls connect_start itself instead
			// of from the listener.
			Stubs.await(events, "dispatch 127.0.0.1 9005", 10);
			yun.connect_start("127.0.0.1", 9005);
			Stubs.await(events, "connect true", 10);
			Stubs.await(events, "login", 10);
			Stubs.await(events, "keep", 10);

			assertTrue(yun.iotSubscr("dev-on"));
			Stubs.await(events, "subscr dev-on", 10);
			assertTrue(yun.iotUnsubscr("dev-on"));
			Stubs.await(events, "unsubscr dev-on", 10);
			yun.iotIsOnline("dev-on");
			Stubs.await(events, "online dev-on true", 10);
			yun.iotIsOnline("dev-off");
			Stubs.await(events, "online dev-off false", 10);
			yun.iotSend("dev-on", new byte[] { 1, 2, 3 });
			Stubs.await(events, "recv dev-on [1, 2, 3]", 10);
			// The length argument sends only the first 2 bytes, so the echo holds [4, 5].
			yun.iotSend("dev-on", new byte[] { 4, 5, 6 }, 2);
			Stubs.await(events, "recv dev-on [4, 5]", 10);

			// A disconnect with reconnect must lead to a new connect and login. The earlier ones
			// were already consumed by await.
			yun.disconnect_will_reconnect();
			Stubs.await(events, "connect true", 10);
			Stubs.await(events, "login", 10);

			yun.disconnect_not_reconnect();
			// After the settle time the queue is cleared, so the next 4 s must bring no event at
			// all: no reconnect and no keep.
			Thread.sleep(500);
			events.clear();
			assertNull(events.poll(4, TimeUnit.SECONDS));
			assertFalse(yun.isTcpConnected());
			assertFalse(yun.iotSubscr("dev-on"));
		} finally {
			yun.stopService();
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void errorsBeforeTheLink() throws Exception {
		McuYun yun = new McuYun("dpid-1");
		yun.addListener(listener);
		try {
			// No IotServer runs, so the dispatch request fails, and the test expects error id 2.
			yun.getIotDispath();
			Stubs.await(events, "dispatchError 2", 10);
			// Without a link, every call reports false, including both forms of iotSend.
			assertFalse(yun.iotKeep());
			assertFalse(yun.iotSubscr("dev-on"));
			assertFalse(yun.iotUnsubscr("dev-on"));
			assertFalse(yun.iotIsOnline("dev-on"));
			assertFalse(yun.iotSend("dev-on", new byte[] { 1 }));
			assertFalse(yun.iotSend("dev-on", new byte[] { 1 }, 1));
		} finally {
			yun.stopService();
		}
	}

	@Test
	public void aResetLinkReconnectsAndStopClosesIt() throws Exception {
		// A bare socket on a free port acts as the relay. It accepts but never speaks, so only
		// connection handling is tested.
		ServerSocket relay = new ServerSocket(0);
		relay.setSoTimeout(10000);
		McuYun yun = new McuYun("dpid-1");
		yun.addListener(listener);
		try {
			yun.connect_start("localhost", relay.getLocalPort());
			Socket first = relay.accept();
			// Linger 0 makes close send a TCP reset instead of a normal close.
			first.setSoLinger(true, 0);
			first.close();
			Stubs.await(events, "disconnect", 10);
			// The client must reconnect on its own after the reset, to the same address.
			Socket second = relay.accept();
			second.setSoTimeout(10000);
			Stubs.await(events, "connect true", 10);
			yun.stopService();
			// read returns -1 only once the client has closed its end, so stopService must close
			// the live socket. A 10 s wait without that throws instead.
			assertEquals(-1, second.getInputStream().read());
		} finally {
			// Called again after the stop above, so a second stopService must not throw.
			yun.stopService();
			relay.close();
		}
	}
}
