/*
 * One device row, filled from an entry of a device-list JSON reply.
 */
package zenlavo.yun;

public class McuWebDevItem {
	public String dpid;//设备协议ID
	public String devname;//设备名称
	public String uuid;
	public String flag;
	public String uptime;
	public boolean isOnline;
}
