/*
 * Mutable record of one discovered device, handed to listeners; empty() blanks every field except
 * isOnline.
 */
package zenlavo.msd;

public class MSDSearchDevInfo {
	public String devUUID;
	public String flag;
	public String devname;
	public String fromIP;
	public int port;
	public String json;
	public long lastSearchTime;
	public boolean isOnline;
	
	public void empty()
	{
		devUUID = "";
		flag = "";
		devname = "";
		fromIP = "";
		port = 0;
		json = "";
		lastSearchTime = 0;
	}
}
