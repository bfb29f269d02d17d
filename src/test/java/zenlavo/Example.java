/*
 * Walks the library end to end as an app would. It first runs LAN discovery with both search
 * classes sharing one listener. It then opens the cloud link (dispatch, connect, login, then
 * subscribe, an online query and a send for each device found). Last it calls the web device API.
 * Each stage waits on a fixed sleep, a latch or a semaphore, so a missing server shows up only as
 * printed errors or timeouts.
 */
package zenlavo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zenlavo.msd.MSDSearchDev;
import zenlavo.msd.MSDSearchDevInfo;
import zenlavo.msd.MSDSearchDevListener;
import zenlavo.msd.SearchDev;
import zenlavo.yun.McuWebDevItem;
import zenlavo.yun.McuWebDevListener;
import zenlavo.yun.McuWebDevice;
import zenlavo.yun.McuYun;
import zenlavo.yun.McuYunListener;

/**
 * Uses the whole library as an app would, against the stand-ins of stubs/ started beforehand, and
 * prints what it is told. Run: mvn test -Dtest=Example (README). It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		// One listener serves both MSDSearchDev and SearchDev, so a device found by both is
		// printed once for each.
		MSDSearchDevListener found = new MSDSearchDevListener() {
			public void Online(String fromIP, int port, MSDSearchDevInfo info) {
				System.out.println("online: " + info.devUUID + " " + info.flag + " " + info.devname + " at " + fromIP + ":" + port);
			}

			// Left empty, so repeated answers from a known device print nothing.
			public void Update(String fromIP, int port, MSDSearchDevInfo info) {
			}

			public void Offline(String fromIP, int port, MSDSearchDevInfo info) {
				System.out.println("offline: " + info.devUUID + " at " + fromIP + ":" + port);
			}

			public void errmsg(String fromIP, int port, String msg, byte[] data, int datalen) {
				System.out.println("unreadable answer from " + fromIP + ":" + port + ": " + msg);
			}
		};
		MSDSearchDev msd = new MSDSearchDev(RuntimeEnvironment.getApplication());
		msd.addListener(found);
		SearchDev search = new SearchDev(RuntimeEnvironment.getApplication());
		search.addListener(found);
		// Discovery runs on the services' own threads. The lists get three seconds to fill before
		// they are read.
		Thread.sleep(3000);
		// Only the MSDSearchDev list is kept. Its UUIDs are the ones addressed over the cloud link
		// below.
		List<MSDSearchDevInfo> devices = msd.getDevList();
		for (MSDSearchDevInfo info : devices)
			System.out.println("MSDSearchDev has " + info.devUUID + " " + info.devname);
		for (MSDSearchDevInfo info : search.getDevList())
			System.out.println("SearchDev has " + info.devUUID + " " + info.devname);

		final McuYun yun = new McuYun("example-dpid");
		// Counted down by connectedDTRS. The device calls wait for it because iot calls report
		// false before a link exists, as McuYunTest expects.
		final CountDownLatch login = new CountDownLatch(1);
		yun.addListener(new McuYunListener() {
			public void dispatchServer(String ipv4, int port) {
				System.out.println("relay at " + ipv4 + ":" + port);
				// The relay address is known only from the dispatch answer, so connecting is
				// started from inside this callback.
				yun.connect_start(ipv4, port);
			}

			public void dispatchError(int errID, String msg) {
				System.out.println("dispatch error " + errID + ": " + msg);
			}

			public void connect_cb(boolean b) {
				System.out.println("connected: " + b);
			}

			public void disconnect() {
				System.out.println("disconnected");
			}

			public void connectedDTRS() {
				System.out.println("logged in");
				login.countDown();
			}

			public void eventRecvData(String devUUID, byte[] buf) {
				System.out.println("from " + devUUID + ": " + new String(buf));
			}

			public void eventKeep(long rtt) {
				System.out.println("keep-alive, rtt " + rtt + " ms");
			}

			public void eventSubscrDev(String devUUID) {
				System.out.println("subscribed to " + devUUID);
			}

			public void eventUnsubscrDev(String devUUID) {
				System.out.println("unsubscribed from " + devUUID);
			}

			public void eventIsOnline(String devUUID, boolean online) {
				System.out.println(devUUID + " online: " + online);
			}
		});
		yun.getIotDispath();
		// Without a login within 10 s the device calls are skipped and only stopService runs.
		if (login.await(10, TimeUnit.SECONDS)) {
			for (MSDSearchDevInfo info : devices) {
				yun.iotSubscr(info.devUUID);
				yun.iotIsOnline(info.devUUID);
				yun.iotSend(info.devUUID, ("hello " + info.devname).getBytes());
			}
			// Gives the relay's replies time to arrive and print before the link is closed for
			// good.
			Thread.sleep(2000);
			yun.disconnect_not_reconnect();
		}
		// Runs whether or not the login came.
		yun.stopService();

		// Every answer or failure callback releases one permit, so each tryAcquire waits up to 10
		// s for the reply to the request just sent. A reply that arrives late leaves a permit, and
		// the next wait then takes that permit at once.
		final Semaphore answers = new Semaphore(0);
		// Written on the reply thread. When the permit is acquired, the release in deviceList
		// makes the list's contents visible here.
		final List<McuWebDevItem> listed = new ArrayList<McuWebDevItem>();
		McuWebDevice web = new McuWebDevice();
		web.addListener(new McuWebDevListener() {
			public void deviceList(List<McuWebDevItem> webDevList) {
				listed.clear();
				listed.addAll(webDevList);
				for (McuWebDevItem d : webDevList)
					System.out.println("listed: " + d.uuid + " " + d.devname + " online " + d.isOnline + " since " + d.uptime);
				answers.release();
			}

			public void removeDevice(String del_caid, String del_uuid) {
				System.out.println("removed " + del_uuid + " from " + del_caid);
				answers.release();
			}

			public void deviceOnlineByCAID(List<String> lstUUID) {
				System.out.println("online in the CAID: " + lstUUID);
				answers.release();
			}

			public void deviceOnlineByUUID(List<String> lstUUID) {
				System.out.println("online by UUID: " + lstUUID);
				answers.release();
			}

			public void getDevListFail(String errMsg) {
				System.out.println("list failed: " + errMsg);
				answers.release();
			}

			public void removeDeviceFail(String errMsg) {
				System.out.println("remove failed: " + errMsg);
				answers.release();
			}

			public void getDevOnlineByCAIDFail(String errMsg) {
				System.out.println("online by CAID failed: " + errMsg);
				answers.release();
			}

			public void getDevOnlineByUUIDFail(String errMsg) {
				System.out.println("online by UUID failed: " + errMsg);
				answers.release();
			}
		});
		web.getDevices("caid-1");
		answers.tryAcquire(10, TimeUnit.SECONDS);
		web.getOnlineDevicesByCAID("caid-1");
		answers.tryAcquire(10, TimeUnit.SECONDS);
		// Runs only when the list came back non-empty. The first device's UUID is queried for
		// online state and is then deleted from caid-1.
		if (!listed.isEmpty()) {
			String uuid = listed.get(0).uuid;
			web.getOnlineDevicesByUUID(uuid);
			answers.tryAcquire(10, TimeUnit.SECONDS);
			web.deleteDevice("caid-1", uuid);
			answers.tryAcquire(10, TimeUnit.SECONDS);
		}

		// The search services stay up through the cloud and web stages and are stopped last.
		msd.stopService();
		search.stopService();
	}
}
