/*
 * Tests both LAN discovery classes against LanDevice processes. Two devices come online, then one
 * is killed and must be reported offline exactly once while the other stays listed. Hand-made
 * answers are also fed through recvfromUDPData to pin down which formats each class accepts, which
 * it rejects with errmsg, and which it drops silently.
 */
package zenlavo.msd;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zenlavo.Stubs;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	/**
	 * Listener events as strings, in arrival order. The listener runs on the services' threads,
	 * and this blocking queue hands its events to the test thread.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private final MSDSearchDevListener listener = new MSDSearchDevListener() {
		public void Online(String fromIP, int port, MSDSearchDevInfo info) {
			events.add("Online " + info.devUUID + " " + info.flag + " " + info.devname);
		}

		// Ignored, so only first-seen, offline and error events reach the queue.
		public void Update(String fromIP, int port, MSDSearchDevInfo info) {
		}

		public void Offline(String fromIP, int port, MSDSearchDevInfo info) {
			events.add("Offline " + info.devUUID);
		}

		public void errmsg(String fromIP, int port, String msg, byte[] data, int datalen) {
			events.add("errmsg " + msg);
		}
	};

	/**
	 * Turns entries into strings so that list contents compare as sets, ignoring order and
	 * duplicates.
	 */
	private static Set<String> uuids(List<MSDSearchDevInfo> list) {
		Set<String> set = new HashSet<String>();
		for (MSDSearchDevInfo info : list)
			set.add(info.devUUID + " " + info.flag + " " + info.devname);
		return set;
	}

	private static Set<String> set(String... devices) {
		return new HashSet<String>(Arrays.asList(devices));
	}

	/** getDevList() as uuid, flag and name, once it is the expected set or after 5 s. */
	private static Set<String> devList(Object search, Set<String> expected) throws InterruptedException {
		// Polls every 100 ms because the list can lag behind the Online event. On timeout the last
		// list is returned, so assertEquals shows it.
		long end = System.currentTimeMillis() + 5000;
		Set<String> list;
		// search is an Object because the two classes share no type here. Anything that is not a
		// SearchDev is cast to MSDSearchDev.
		while (!(list = uuids(search instanceof SearchDev ? ((SearchDev) search).getDevList()
				: ((MSDSearchDev) search).getDevList())).equals(expected)
				&& System.currentTimeMillis() < end)
			Thread.sleep(100);
		return list;
	}

	/**
	 * Runs the job of either class against two devices started after its listener was added;
	 * "search" is MSDSearchDev or SearchDev.
	 */
	private void findTwoThenOneOffline(Object search, int offlineSeconds) throws Exception {
		// Stubs.start returns only after each device's ready line, so both are listening before
		// the waits begin.
		Process a = Stubs.start("LanDevice", "uuid-a", "gw", "alpha");
		Process b = Stubs.start("LanDevice", "uuid-b", "part", "beta");
		try {
			Stubs.await(events, "Online uuid-a gw alpha", 15);
			Stubs.await(events, "Online uuid-b part beta", 15);
			Set<String> both = set("uuid-a gw alpha", "uuid-b part beta");
			assertEquals(both, devList(search, both));

			// waitFor makes sure b is gone before the clear, so events it caused earlier are
			// dropped.
			b.destroy();
			b.waitFor();
			events.clear();
			// Each class gets its own time bound to notice the silence: 45 s for MSDSearchDev, 35
			// s for SearchDev.
			Stubs.await(events, "Offline uuid-b", offlineSeconds);
			// The extra 2.5 s lets a second Offline for uuid-b, or a wrong one for uuid-a, arrive
			// before the checks. await has already consumed the first Offline for uuid-b.
			Thread.sleep(2500);
			assertFalse(events.contains("Offline uuid-a"));
			assertFalse("Offline told once", events.contains("Offline uuid-b"));
			assertEquals(set("uuid-a gw alpha"), devList(search, set("uuid-a gw alpha")));
		} finally {
			a.destroy();
			b.destroy();
		}
	}

	@Test
	public void msdSearchDevFindsDevicesAndTellsOffline() throws Exception {
		MSDSearchDev search = new MSDSearchDev(RuntimeEnvironment.getApplication());
		search.addListener(listener);
		try {
			findTwoThenOneOffline(search, 45);
		} finally {
			search.stopService();
		}
		// Once stopped, no thread of the service is left, none blocked in receive().
		Thread.sleep(1500);
		// Inner and anonymous classes of MSDSearchDev have names with a $ after the class name, so
		// such a frame on any thread's stack means a worker is still alive.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				assertFalse(frame.toString(), frame.getClassName().startsWith(MSDSearchDev.class.getName() + "$"));
	}

	@Test
	public void searchDevFindsDevicesAndTellsOffline() throws Exception {
		SearchDev search = new SearchDev(RuntimeEnvironment.getApplication());
		search.addListener(listener);
		try {
			findTwoThenOneOffline(search, 35);
		} finally {
			search.stopService();
		}
	}

	@Test
	public void msdSearchDevAnswerRules() throws Exception {
		MSDSearchDev search = new MSDSearchDev(RuntimeEnvironment.getApplication());
		search.addListener(listener);
		try {
			// Well formed except for the missing trailing 0, which the test expects to be
			// required.
			byte[] noZero = "RMSDu1,{\"f\":\"a\",\"n\":\"b\"}".getBytes();
			// poll has no wait, so the errmsg must already be queued when recvfromUDPData returns.
			search.recvfromUDPData("127.0.0.1", 1, noZero, noZero.length);
			assertEquals("errmsg search data format error", events.poll());
			byte[] noHead = "XMSDu1,{\"f\":\"a\",\"n\":\"b\"}\0".getBytes();
			search.recvfromUDPData("127.0.0.1", 1, noHead, noHead.length);
			assertEquals("errmsg search data format error", events.poll());
			// A JSON without "n" must be dropped with no event and no list entry.
			byte[] noName = "RMSDu1,{\"f\":\"a\"}\0".getBytes();
			search.recvfromUDPData("127.0.0.1", 1, noName, noName.length);
			assertNull(events.poll());
			assertTrue(search.getDevList().isEmpty());
		} finally {
			search.stopService();
		}
	}

	@Test
	public void searchDevFrameLayouts() throws Exception {
		SearchDev search = new SearchDev(RuntimeEnvironment.getApplication());
		search.addListener(listener);
		try {
			// The parameter is gw\0n\0x\0 (length 7). The expected Online has an empty UUID, flag
			// gw and name n.
			byte[] three = { (byte) 0xAA, 0, 7, 'g', 'w', 0, 'n', 0, 'x', 0, (byte) 0xBA };
			search.recvfromUDPData("127.0.0.1", 1, three, three.length);
			assertEquals("Online  gw n", events.poll());
			assertEquals(1, search.getDevList().size());
			// The parameter length of 20 is u\0 plus the 17-byte JSON and its 0. This gives UUID
			// u, flag p and name m, and the list grows to two entries.
			byte[] two = { (byte) 0xAA, 0, 20, 'u', 0, '{', '"', 'f', '"', ':', '"', 'p', '"', ',', '"', 'n', '"',
					':', '"', 'm', '"', '}', 0, (byte) 0xBA };
			search.recvfromUDPData("127.0.0.1", 3, two, two.length);
			assertEquals("Online u p m", events.poll());
			assertEquals(2, search.getDevList().size());
			// One flag byte, then a parameter length of 9 that runs past the 0xBA. This must give
			// no event at all, not even errmsg.
			byte[] flagged = { (byte) 0xAA, 1, 9, 2, 'u', 0, '{', '}', 0, (byte) 0xBA };
			search.recvfromUDPData("127.0.0.1", 2, flagged, flagged.length);
			assertNull(events.poll());
		} finally {
			search.stopService();
		}
	}
}
