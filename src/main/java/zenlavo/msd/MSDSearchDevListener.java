/*
 * Callback interface that both discovery classes in the tests report to. fromIP and port name the
 * socket that answered, and errmsg also carries the bytes that could not be read.
 */
package zenlavo.msd;

import java.util.EventListener;

/**
 * Discovery events: a device's first answer, each later one, its silence, and an answer that
 * can't be read.
 */
public interface MSDSearchDevListener extends EventListener {
	void Online(String fromIP, int port, MSDSearchDevInfo info);
	void Update(String fromIP, int port, MSDSearchDevInfo info);
	void Offline(String fromIP, int port, MSDSearchDevInfo info);
	void errmsg(String fromIP, int port, String msg, byte[] data, int datalen);
}
