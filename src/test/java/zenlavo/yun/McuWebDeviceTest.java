/*
 * Tests McuWebDevice against a WebApiServer process loaded with stubs/devices.txt. It covers
 * listing, deleting and online queries in order, and replies that keep coming while the listener
 * throws. It also covers numeric ids in a remove reply and a fail callback for each request when
 * no server is running.
 */
package zenlavo.yun;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zenlavo.Stubs;

@RunWith(RobolectricTestRunner.class)
public class McuWebDeviceTest {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * volatile because the listener runs on request threads and must see the switch made by the
	 * test thread.
	 */
	private volatile boolean throwing;

	/** Adds the answer; while throwing is set the listener then fails, as a faulty app's would. */
	private void answer(String event) {
		// The event is queued before the throw, so the test sees each answer even when the
		// listener then fails.
		events.add(event);
		if (throwing)
			throw new IllegalStateException("listener fails on " + event);
	}

	private final McuWebDevListener listener = new McuWebDevListener() {
		public void deviceList(List<McuWebDevItem> webDevList) {
			StringBuilder s = new StringBuilder("list");
			for (McuWebDevItem d : webDevList)
				s.append(" | ").append(d.dpid).append(' ').append(d.devname).append(' ').append(d.uuid)
						.append(' ').append(d.flag).append(' ').append(d.isOnline).append(' ').append(d.uptime);
			answer(s.toString());
		}

		public void removeDevice(String del_caid, String del_uuid) {
			answer("removed " + del_caid + " " + del_uuid);
		}

		public void deviceOnlineByCAID(List<String> lstUUID) {
			answer("online by caid " + lstUUID);
		}

		public void deviceOnlineByUUID(List<String> lstUUID) {
			answer("online by uuid " + lstUUID);
		}

		// Fail callbacks never throw, whatever the value of throwing.
		public void getDevListFail(String errMsg) {
			events.add("getDevListFail");
		}

		public void removeDeviceFail(String errMsg) {
			events.add("removeDeviceFail");
		}

		public void getDevOnlineByCAIDFail(String errMsg) {
			events.add("getDevOnlineByCAIDFail");
		}

		public void getDevOnlineByUUIDFail(String errMsg) {
			events.add("getDevOnlineByUUIDFail");
		}
	};

	/**
	 * Returns null after 10 s, and that null then fails the assertEquals it feeds.
	 */
	private String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void listsRemovesAndChecksDevices() throws Exception {
		Process server = Stubs.start("WebApiServer", "stubs/devices.txt");
		McuWebDevice web = new McuWebDevice();
		web.addListener(listener);
		try {
			// Each reply is awaited before the next request, so replies match requests one to one
			// in queue order.
			web.getDevices("caid-1");
			assertEquals("list | dp-10 Lamp dev-a gw true 2026-12-01 10:00:00"
					+ " | dp-11 Fan dev-b part false 2026-12-02 11:30:00"
					+ " | dp-12 Heater dev-c part true 2026-12-03 08:15:00", next());
			// Deleting changes the server's state. The second list lacks dev-b, and the online
			// queries after it see only dev-a and dev-c.
			web.deleteDevice("caid-1", "dev-b");
			assertEquals("removed caid-1 dev-b", next());
			web.getDevices("caid-1");
			assertEquals("list | dp-10 Lamp dev-a gw true 2026-12-01 10:00:00"
					+ " | dp-12 Heater dev-c part true 2026-12-03 08:15:00", next());
			web.getOnlineDevicesByCAID("caid-1");
			assertEquals("online by caid [dev-a, dev-c]", next());
			web.getOnlineDevicesByUUID("dev-a");
			assertEquals("online by uuid [dev-a]", next());

			// Deleting a UUID the server does not know must come back as removeDeviceFail, not as
			// removed.
			web.deleteDevice("caid-1", "no-such-dev");
			assertEquals("removeDeviceFail", next());
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void repliesStillComeAfterAListenerThrowsOrIdsAreNumbers() throws Exception {
		// A new server process starts with the file's full list again, so dev-b can be deleted
		// once more.
		Process server = Stubs.start("WebApiServer", "stubs/devices.txt");
		McuWebDevice web = new McuWebDevice();
		web.addListener(listener);
		try {
			// While this is set, every answer callback throws. Each later request must still get
			// its reply.
			throwing = true;
			// Only checks that the reply lists at least one device, not what it lists.
			web.getDevices("caid-2");
			assertTrue(next().startsWith("list | "));
			web.deleteDevice("caid-1", "dev-b");
			assertEquals("removed caid-1 dev-b", next());
			web.getOnlineDevicesByCAID("caid-1");
			assertEquals("online by caid [dev-a, dev-c]", next());
			web.getOnlineDevicesByUUID("dev-a");
			assertEquals("online by uuid [dev-a]", next());
			throwing = false;
			web.getOnlineDevicesByUUID("dev-c");
			assertEquals("online by uuid [dev-c]", next());

			// Feeds the reply handler directly with a body whose caid and uuid are JSON numbers.
			// They must reach removeDevice as the text 7 and 42.
			web.wls2.success_html(McuYunParameter.sIotDevUrl_remove_dev_by_caid, "{\"caid\":7,\"uuid\":42}");
			assertEquals("removed 7 42", next());
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void eachRequestFailsWithNoServer() throws Exception {
		// Without a server process, each request must end in its own fail callback, in request
		// order.
		McuWebDevice web = new McuWebDevice();
		web.addListener(listener);
		web.getDevices("caid-1");
		assertEquals("getDevListFail", next());
		web.deleteDevice("caid-1", "dev-a");
		assertEquals("removeDeviceFail", next());
		web.getOnlineDevicesByCAID("caid-1");
		assertEquals("getDevOnlineByCAIDFail", next());
		web.getOnlineDevicesByUUID("dev-a");
		assertEquals("getDevOnlineByUUIDFail", next());
	}
}
