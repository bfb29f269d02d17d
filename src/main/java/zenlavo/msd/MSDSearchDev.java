/*
 * Discovers devices on the local network over UDP. It sends a four-byte 'FMSD' probe to a
 * multicast group, to the Wi-Fi subnet's .255 address and to the first known device, and turns
 * replies that start with 'RMSD' into entries of a shared device list. The constructor calls
 * startService, which does three things: it opens the socket in init (which starts the receive
 * thread), starts a loop thread that re-probes every 10 s and marks devices offline after 31 s of
 * silence, and runs the quickSearch burst. The receive thread hands each datagram to
 * recvfromUDPData, which checks the frame and passes the UUID and JSON to msdDevAddRows. The
 * device list is guarded by a read/write lock, the volatile isStartSearchService flag ends the
 * background loops, and listeners are called synchronously from whichever thread detects a change.
 */
package zenlavo.msd;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import zenlavo.assist.HXStringUnit;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDSearchDev {
	/**
	 * Run flag read by the receive, loop and timer threads; startService sets it, stopService
	 * clears it, and each loop exits at its next check.
	 */
	volatile Boolean isStartSearchService = false;
	Boolean is_find = false;
	/**
	 * Registered MSDSearchDevListener objects; each notify_ helper walks it in registration order.
	 */
	private Vector eventListener = new Vector();
	MSDSearchDevInfo sdinfo = null;
	/**
	 * Every device heard from, online or not, matched by IP plus port; entries leave only through
	 * clearSearchDev, so an offline device keeps its entry and is revived by its next reply.
	 */
	private List<MSDSearchDevInfo> onlineDevice;
	private Context _cxt;
	private static final String BC_IP = "228.0.0.8";
	private static final int BC_PORT = 2288;
	private int listenPort = 0;
	private static final int PACK_SIZE = 4096;
	private MulticastSocket sock;
	private InetAddress bcAddr;
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	private Lock read = lock.readLock();
	private Lock write = lock.writeLock();
	/**
	 * Stamped after each periodic probe round; read and written only by the loop thread.
	 */
	private long lastSendTime;

	/**
	 * Starts the service at once, so a later startService call returns false until stopService has
	 * run.
	 */
	public MSDSearchDev(Context cxt) throws SocketException {
		_cxt = cxt;
		sdinfo = new MSDSearchDevInfo();
		onlineDevice = new ArrayList<MSDSearchDevInfo>();
		isStartSearchService = false;
		startService(0);
	}

	public boolean startService() {
		return startService(0);
	}

	/**
	 * startService 启动服务
	 * 
	 * @param listenPort
	 *            UDP监听端口
	 * @return
	 */
	public boolean startService(int listenPort) {
		// Without this guard a second call would open another socket and start another set of
		// threads.
		if (isStartSearchService)
			return false;
		this.listenPort = listenPort;
		isStartSearchService = true;
		try {
			// A failed init is only logged: the flag stays true, so the loop thread still runs and
			// sendSearch returns early while sock is null.
			this.init();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Runnable th = new Runnable() {
			public void run() {
				while (isStartSearchService) {
					// lastSendTime starts at 0, so the first pass probes at once; after that, a
					// round of two probes 100 ms apart goes out once more than 10 s have passed
					// since the previous round ended.
					if (isStartSearchService
							&& (System.currentTimeMillis() - lastSendTime > 10000)) {
						for (int i = 0; i < 2; i++) {
							sendSearch();
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						lastSendTime = System.currentTimeMillis();
					}

					// Offline sweep, about once a second; Offline listeners run while the write
					// lock is held.
					write.lock();
					for (Iterator<MSDSearchDevInfo> it = onlineDevice
							.iterator(); it.hasNext();) {
						MSDSearchDevInfo st = it.next();
						if (st.isOnline
								&& System.currentTimeMillis()
										- st.lastSearchTime > 31000) {
							notify_offline(st);
							st.isOnline = false;
						}
					}
					write.unlock();

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		new Thread(th).start();
		quickSearch();
		return true;
	}

	/**
	 * stopService() 停止服务并关闭套接字
	 */
	public void stopService() {
		// Clearing the flag first lets the loops stop; closing the socket makes a blocked receive
		// throw, so the receive thread reaches its flag check and exits.
		isStartSearchService = false;
		if (null != sock) {
			sock.close();
			sock = null;
		}
		try {
			// The pause only gives the background threads time to see the cleared flag; they are
			// not joined.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清空所有查找到的设备
	 */
	public void clearSearchDev() {
		write.lock();
		onlineDevice.clear();
		write.unlock();
	}

	/**
	 * init初始化函数(后台函数,请调用startService())
	 * 
	 * @throws IOException
	 */
	public void init() throws IOException {
		// Port 0 binds an ephemeral port; this one socket both sends the probes and receives the
		// replies.
		sock = new MulticastSocket(listenPort);
		bcAddr = InetAddress.getByName(BC_IP);
		sock.joinGroup(bcAddr);
		// The argument means "disable loopback", so false asks for loopback to stay on.
		sock.setLoopbackMode(false);

		Runnable th_mult = new Runnable() {
			public void run() {
				// One packet is reused for every receive; the data is cloned before it is handed
				// on, so the next receive cannot overwrite bytes that are still being parsed.
				DatagramPacket inpack = new DatagramPacket(new byte[PACK_SIZE],
						PACK_SIZE);
				while (isStartSearchService) {
					try {
						if (null != sock) {
							sock.receive(inpack);
							int len = inpack.getLength();
							if (len > 0)
								recvfromUDPData(inpack.getAddress().getHostAddress(),
										inpack.getPort(), inpack.getData().clone(),
										inpack.getLength());
						}
					} catch (IOException e) {
						// After a receive error the socket is dropped and not reopened; the loop
						// then only sleeps until the flag is cleared, and discovery resumes only
						// after stopService and startService.
						e.printStackTrace();
						if (sock != null) {
							try {
								sock.leaveGroup(bcAddr);
								sock.close();
								sock = null;
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (null != sock) {
					sock.close();
					sock = null;
				}
			}
		};
		new Thread(th_mult).start();
	}

	private String getIP() {
		WifiManager wifiService = (WifiManager) _cxt
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifiService.getConnectionInfo();
		return intToIp(wifiinfo.getIpAddress());
	}

	/**
	 * WifiInfo packs the first octet into the low byte, e.g. 0x0501A8C0 gives 192.168.1.5.
	 */
	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
				+ ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}

	/**
	 * 发送一次自动发现命令 (后台函数,请调用startService())
	 */
	public void sendSearch() {
		// The same four bytes go to every target below.
		byte s[] = { (byte) 'F', (byte) 'M', (byte) 'S', (byte) 'D' };
		try {
			if (false == isStartSearchService || sock == null)
				return;
			{
				DatagramPacket outpack = new DatagramPacket(s, s.length,
						bcAddr, BC_PORT);
				sock.send(outpack);

				String hostAddress = getIP();
				if (!hostAddress.equals("0.0.0.0")) {
					int k = hostAddress.lastIndexOf(".");
					InetAddress subnetBcAddr = InetAddress.getByName(hostAddress
							.substring(0, k + 1) + "255");
					DatagramPacket outpack1 = new DatagramPacket(s, s.length,
							subnetBcAddr, BC_PORT);
					if (sock != null)
						sock.send(outpack1);
				}

				// The read lock holds the list steady during the walk; the break means only the
				// first entry is probed directly, whether it is online or not.
				read.lock();
				try {
					// 只向第一台已知设备直接发送
					for (Iterator<MSDSearchDevInfo> mIterator = onlineDevice
							.iterator(); mIterator.hasNext();) {
						MSDSearchDevInfo minfo = mIterator.next();
						InetAddress devAddr = InetAddress
								.getByName(minfo.fromIP);
						DatagramPacket outpack2 = new DatagramPacket(s,
								s.length, devAddr, BC_PORT);
						if (sock != null)
							sock.send(outpack2);
						break;
					}
				} finally {
					read.unlock();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取设备种类表
	 * 
	 * @return 设备种类表:List<MSDSearchDevInfo>
	 *         MSDSearchDevInfo.devUUID为设备唯一识别码 MSDSearchDevInfo.flag为智能部件/网关标志
	 *         MSDSearchDevInfo.devname为设备名称
	 *         MSDSearchDevInfo.fromIP为设备IP
	 */
	public List<MSDSearchDevInfo> getDevList() {
		// The returned list is new, but its entries are the live objects, so their fields keep
		// changing as replies and sweeps arrive.
		List<MSDSearchDevInfo> realOnlineDevice = new ArrayList<MSDSearchDevInfo>();

		read.lock();
		for (Iterator<MSDSearchDevInfo> mIterator = onlineDevice.iterator(); mIterator
				.hasNext();) {
			MSDSearchDevInfo minfo = mIterator.next();
			if (minfo.isOnline == true)
				realOnlineDevice.add(minfo);
		}
		read.unlock();
		return realOnlineDevice;
	}

	/**
	 * quickSearch 快速查找设备
	 */
	public void quickSearch() {
		// Start-up burst: a probe every 200 ms; the timer is cancelled, and its thread ends, after
		// 31 runs that found a socket, or as soon as the service stops.
		final Timer tim = new Timer();

		TimerTask taskSend = new TimerTask() {
			int searchTime = 0;

			public void run() {
				if (isStartSearchService) {
					if (sock != null) {
						synchronized (sock) {
							sendSearch();
						}

						searchTime++;
						if (searchTime > 30)
							tim.cancel();
					}
				} else {
					tim.cancel();
				}
			}
		};
		tim.schedule(taskSend, 0, 200);
	}

	/**
	 * recvfromUDPData 接收设备回复函数,数据以"RMSD"开头、以0结尾,
	 * 其后为"设备唯一码,JSON数据"
	 * 
	 * @param fromIP
	 *            发送数据的IP
	 * @param port
	 *            发送数据的端口
	 * @param buff数据缓冲区
	 * @param len数据长度
	 */
	public void recvfromUDPData(String fromIP, int port, byte[] buff, int len) {
		// A frame needs more than 4 bytes, the 'RMSD' prefix and a zero last byte; anything else
		// is reported through errmsg with the raw bytes.
		if (buff != null && len > 4 && len <= buff.length && 'R' == buff[0]
				&& 'M' == buff[1] && 'S' == buff[2] && 'D' == buff[3]) {
			if (0 == buff[len - 1]) {
				String searchDevMsg = HXStringUnit.getStringByByteArray(buff,
						4, len);
				// A limit of 2 splits at the first comma only, so commas inside the JSON stay in
				// smsg[1]; a payload with no comma is reported as a format error.
				String[] smsg = searchDevMsg.split(",", 2);
				if (smsg.length == 2)
					msdDevAddRows(smsg[0], smsg[1], fromIP, port);
				else
					notify_errmsg(fromIP, port, "search data format error",
							buff, len);
			} else {
				notify_errmsg(fromIP, port, "search data format error", buff,
						len);
			}
		} else {
			notify_errmsg(fromIP, port, "search data format error", buff, len);
		}
	}

	/**
	 * msdDevAddRows向主界面表格数据添加一行数据 DevUUID:devUUID, flag:"网关或者部件",
	 * devname:"名称", IP:ip, port:port,
	 * 
	 * @param devUUID
	 *            设备唯一码
	 * @param json
	 *            {"f":"网关或智能部件","n":"名称"}
	 * @param ip
	 *            设备IP
	 * @param port
	 *            设备端口
	 */
	public void msdDevAddRows(String devUUID, String json, String ip, int port) {
		// This resets the sdinfo field; the entry added below is a separate local object of the
		// same name.
		this.sdinfo.empty();
		String flag, devname;
		flag = devname = "";
		try {
			// A missing "f" or "n", or invalid JSON, throws JSONException, so the reply is dropped
			// with no list change and no event.
			JSONObject devJson = new JSONObject(json);
			flag = devJson.getString("f");
			devname = devJson.getString("n");

			read.lock();
			for (Iterator iterator = onlineDevice.iterator(); iterator
					.hasNext();) {
				MSDSearchDevInfo p = (MSDSearchDevInfo) iterator.next();
				// Devices are matched by IP and port, not by devUUID; a known device gets a fresh
				// timestamp and an Update event on every reply, even when its JSON is unchanged.
				if (p.fromIP.equals(ip) && p.port == port) {
					if (false == p.json.equals(json)) {
						p.devname = devname;
						p.flag = flag;
						p.json = json;
					}
					p.isOnline = true;
					p.lastSearchTime = System.currentTimeMillis();
					notify_update(p);
					read.unlock();
					return;
				}
			}
			read.unlock();

			// Not found: a new online entry is appended, and Online fires only after the write
			// lock is released.
			write.lock();
			MSDSearchDevInfo sdinfo = new MSDSearchDevInfo();
			sdinfo.isOnline = true;
			sdinfo.devUUID = devUUID;
			sdinfo.flag = flag;
			sdinfo.devname = devname;
			sdinfo.fromIP = ip;
			sdinfo.port = port;
			sdinfo.json = json;
			sdinfo.lastSearchTime = System.currentTimeMillis();
			onlineDevice.add(sdinfo);
			write.unlock();
			notify_online(sdinfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 设置搜索服务监听实例
	 * 
	 * @param listener
	 */
	public void addListener(MSDSearchDevListener listener) {
		// A listener added twice is notified twice; removeListener drops one occurrence.
		eventListener.add(listener);
	}

	public void removeListener(MSDSearchDevListener listener) {
		eventListener.remove(listener);
	}

	/**
	 * Listeners run on the calling thread; one that throws stops the later listeners, and the
	 * exception escapes into that thread.
	 */
	private void notify_online(MSDSearchDevInfo info) {
		for (Iterator iterator = eventListener.iterator(); iterator.hasNext();) {
			MSDSearchDevListener sl = (MSDSearchDevListener) iterator.next();
			sl.Online(info.fromIP, info.port, info);
		}
	}

	private void notify_update(MSDSearchDevInfo info) {
		for (Iterator iterator = eventListener.iterator(); iterator.hasNext();) {
			MSDSearchDevListener sl = (MSDSearchDevListener) iterator.next();
			sl.Update(info.fromIP, info.port, info);
		}
	}

	private void notify_offline(MSDSearchDevInfo info) {
		for (Iterator iterator = eventListener.iterator(); iterator.hasNext();) {
			MSDSearchDevListener sl = (MSDSearchDevListener) iterator.next();
			sl.Offline(info.fromIP, info.port, info);
		}
	}

	private void notify_errmsg(String fromIP, int port, String msg,
			byte[] data, int datalen) {
		for (Iterator iterator = eventListener.iterator(); iterator.hasNext();) {
			MSDSearchDevListener sl = (MSDSearchDevListener) iterator.next();
			sl.errmsg(fromIP, port, msg, data, datalen);
		}
	}
}
