/*
 * Discovers devices over UDP. It sends a fixed four-byte probe to a multicast group, to the
 * subnet's .255 address and to the first known device, and decodes replies with
 * HXNetProtocol.hxNetGetFrame into the reused cmd/isOK pair. The constructor calls startService,
 * which does three things: it opens the socket in init (which starts the receive thread), starts a
 * loop thread that sends three probes every 10 s and marks devices offline after 21 s of silence,
 * and runs the quickSearch burst. A reply parameter with two zero bytes is read as UUID plus JSON
 * by addRows2, and one with three is read as flag plus name by addRows; any other count is
 * ignored. Both add paths share the lock-guarded device list, and stopService also empties it.
 */
package zenlavo.msd;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import zenlavo.assist.HXStringUnit;
import zenlavo.base.HXNetProtocol;
import zenlavo.base.TzhBoolean;
import zenlavo.base.TzhNetFrame_Cmd;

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

public class SearchDev {
	private volatile Boolean isStartSearchService = false;
	Boolean is_find = false;
	private Vector eventListener = new Vector();
	/**
	 * Filled by hxNetGetFrame for each datagram and reused; each frame is fully consumed inside
	 * recvfromUDPData before the receive thread takes the next datagram.
	 */
	private TzhNetFrame_Cmd cmd = null;
	private TzhBoolean isOK = null;
	private MSDSearchDevInfo sdinfo = null;
	private List<MSDSearchDevInfo> onlineDevice;
	private Context _cxt;
	private static final String BC_IP = "228.8.8.8";
	private static final int BC_PORT = 12345;
	private int listenPort = 0;
	private static final int PACK_SIZE = 4096;
	private MulticastSocket sock;
	private InetAddress bcAddr;
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	private Lock read = lock.readLock();
	private Lock write = lock.writeLock();
	private long lastSendTime;

	public SearchDev(Context cxt) throws SocketException {
		_cxt = cxt;
		sdinfo = new MSDSearchDevInfo();
		cmd = new TzhNetFrame_Cmd();
		isOK = new TzhBoolean();
		onlineDevice = new ArrayList<MSDSearchDevInfo>();
		isStartSearchService = false;
		// Starts the service at once, so a later startService call returns false until stopService
		// has run.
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
		// Without this guard a second call would open another socket and start more threads.
		if (isStartSearchService)
			return false;
		this.listenPort = listenPort;
		isStartSearchService = true;
		try {
			// A failed init is only logged; the flag stays true and sendSearch skips sending while
			// sock is null.
			this.init();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Runnable th = new Runnable() {
			public void run() {
				while (isStartSearchService) {
					// lastSendTime starts at 0, so the first pass probes at once; each round sends
					// three probes 100 ms apart and is stamped when it ends.
					if (isStartSearchService
							&& (System.currentTimeMillis() - lastSendTime > 10000)) {
						for (int i = 0; i < 3; i++) {
							sendSearch();
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						lastSendTime = System.currentTimeMillis();
					}

					write.lock();
					for (Iterator<MSDSearchDevInfo> it = onlineDevice
							.iterator(); it.hasNext();) {
						MSDSearchDevInfo st = it.next();
						// Offline after 21 s without a reply, about two missed 10 s rounds; the
						// isOnline test makes the offline event fire once per silence.
						if (st.isOnline
								&& System.currentTimeMillis() - st.lastSearchTime > 21000) {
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
	 * stopService() 停止服务,清空设备表并关闭套接字
	 */
	public void stopService() {
		// The list is emptied before stopping, so the dropped devices get no Offline events and
		// getDevList returns nothing afterwards.
		clearSearchDev();
		isStartSearchService = false;
		if (null != sock) {
			sock.close();
			sock = null;
		}
		try {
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
		// Port 0 binds an ephemeral port; the same socket sends the probes and receives the
		// replies.
		sock = new MulticastSocket(listenPort);
		bcAddr = InetAddress.getByName(BC_IP);
		sock.joinGroup(bcAddr);
		sock.setLoopbackMode(false);

		Runnable th_mult = new Runnable() {
			public void run() {
				while (isStartSearchService) {
					try {
						// A fresh packet on each pass gives every receive the full 4096-byte
						// buffer.
						DatagramPacket inpack = new DatagramPacket(
								new byte[PACK_SIZE], PACK_SIZE);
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
						// only sleeps until the flag is cleared.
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
		// The same fixed frame goes to every target below.
		byte s[] = { (byte) 0xAA, (byte) 0x00, (byte) 0x00, (byte) 0xBA };
		try {
			if (false == isStartSearchService)
				return;
			if (sock != null) {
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

				// The break means only the first list entry is probed directly, whether it is
				// online or not.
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
		// The returned list is new, but its entries are the live objects that replies and sweeps
		// keep updating.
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
		// Start-up burst: a probe every 100 ms, 31 in all (about 3 s), then the timer is
		// cancelled and its thread ends. It also ends once the service stops.
		final Timer tim = new Timer();

		TimerTask taskSend = new TimerTask() {
			int searchTime = 0;

			public void run() {
				if (isStartSearchService) {
					sendSearch();

					searchTime++;
					if (searchTime > 30)
						tim.cancel();
				} else {
					tim.cancel();
				}
			}
		};
		tim.schedule(taskSend, 0, 100);
	}

	/**
	 * recvfromUDPData 接收设备回复函数,按参数中字符串个数区分:
	 * 2条为设备唯一码和JSON数据, 3条为网关或智能部件标志和名称
	 * 
	 * @param fromIP
	 *            发送数据的IP
	 * @param port
	 *            发送数据的端口
	 * @param buff数据缓冲区
	 * @param len数据长度
	 */
	public void recvfromUDPData(String fromIP, int port, byte[] buff, int len) {
		HXNetProtocol.hxNetGetFrame(buff, len, cmd, isOK);
		// Frames that hxNetGetFrame rejects, or that carry a non-empty flag array, are dropped
		// silently with no errmsg event.
		if (isOK.b && 0 == cmd.flag.length) {
			int strNUM = 0;
			// Zero bytes are counted as string terminators, e.g. "abc\0{...}\0" gives 2.
			for (int i = 0; i < cmd.parameter_len; i++) {
				if (0 == cmd.parameter[i])
					strNUM++;
			}

			switch (strNUM) {
			case 2: {
				String devUUID = HXStringUnit.getStringByByteArray(
						cmd.parameter, 0, cmd.parameter_len);
				// The JSON starts at the UUID's encoded byte length plus one, stepping over its
				// zero byte; e.g. UUID "abc" puts the JSON at offset 4.
				String json = HXStringUnit.getStringByByteArray(cmd.parameter,
						devUUID.getBytes().length + 1, cmd.parameter_len);
				addRows2(devUUID, json, fromIP, port);
			}
				break;
			// With three zero bytes only the first two strings, flag and name, are read.
			case 3: {
				String flag = HXStringUnit.getStringByByteArray(cmd.parameter,
						0, cmd.parameter_len);
				String devname = HXStringUnit.getStringByByteArray(
						cmd.parameter, flag.getBytes().length + 1,
						cmd.parameter_len);
				addRows(flag, devname, fromIP, port);
			}
				break;
			}
		}
	}

	/**
	 * 向主界面表格数据添加一行数据
	 * 
	 * @param flag
	 *            网关还是智能部件
	 * @param devname
	 *            设备名称
	 * @param ip
	 *            设备IP
	 * @param port
	 *            设备端口
	 */
	public void addRows(String flag, String devname, String ip, int port) {
		this.sdinfo.empty();
		read.lock();
		for (Iterator iterator = onlineDevice.iterator(); iterator.hasNext();) {
			MSDSearchDevInfo p = (MSDSearchDevInfo) iterator.next();
			// Devices are matched by IP and port; a known device gets a fresh timestamp and an
			// Update event on every reply, changed or not.
			if (p.fromIP.equals(ip) && p.port == port) {
				if (false == p.devname.equals(devname)) {
					p.devname = devname;
				}
				if (false == p.flag.equals(flag)) {
					p.flag = flag;
				}

				p.lastSearchTime = System.currentTimeMillis();
				p.isOnline = true;
				notify_update(p);
				read.unlock();
				return;
			}
		}
		read.unlock();

		write.lock();
		MSDSearchDevInfo sdinfo = new MSDSearchDevInfo();
		sdinfo.isOnline = true;
		// Replies of this kind carry no UUID, so the entry keeps an empty one.
		sdinfo.devUUID = "";
		sdinfo.flag = flag;
		sdinfo.devname = devname;
		sdinfo.fromIP = ip;
		sdinfo.port = port;
		sdinfo.lastSearchTime = System.currentTimeMillis();
		onlineDevice.add(sdinfo);

		write.unlock();
		notify_online(sdinfo);
	}

	/**
	 * addRows2向主界面表格数据添加一行数据 DevUUID:devUUID, flag:"网关或者部件",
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
	public void addRows2(String devUUID, String json, String ip, int port) {
		this.sdinfo.empty();
		String flag, devname;
		flag = devname = "";
		// A JSON error is only logged: flag and name stay empty, and the device is still added or
		// updated.
		try {
			JSONObject devJson = new JSONObject(json);
			flag = devJson.getString("f");
			devname = devJson.getString("n");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		read.lock();
		for (Iterator iterator = onlineDevice.iterator(); iterator.hasNext();) {
			MSDSearchDevInfo p = (MSDSearchDevInfo) iterator.next();
			if (p.fromIP.equals(ip) && p.port == port) {
				// The raw JSON text is compared; name and flag are rewritten only when it changed.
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
	 * Listeners run synchronously on the calling thread; one that throws stops the later
	 * listeners.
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
}
