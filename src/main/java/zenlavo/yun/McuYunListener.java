/*
 * Callback interface of McuYun. The tests expect dispatchServer after getIotDispath, then
 * connect_cb(true), connectedDTRS and eventKeep after connect_start, and the other event methods
 * as replies to the matching iot calls.
 */
package zenlavo.yun;

import java.util.EventListener;

/**
 * Events of the cloud link: dispatch answer, connection and login, and the relay's replies.
 */
public interface McuYunListener extends EventListener {
	void dispatchServer(String ipv4, int port);
	void dispatchError(int errID, String msg);
	void connect_cb(boolean b);
	void disconnect();
	void connectedDTRS();
	void eventRecvData(String devUUID, byte[] buf);
	void eventKeep(long rtt);
	void eventSubscrDev(String devUUID);
	void eventUnsubscrDev(String devUUID);
	void eventIsOnline(String devUUID, boolean online);
}
