/*
 * Sends four device-management requests to URLs held in McuYunParameter, each through its own
 * WebProc, and turns the JSON replies into calls on every registered McuWebDevListener. A request
 * method builds a form body and calls getHtml; that WebProc's listener (wls to wls4) then parses
 * the reply in success_html and reports the result, or reports the failure through the matching
 * Fail callback, which also receives parse errors. The four success handlers share one write lock,
 * so their parsing and notification never overlap.
 */
package zenlavo.yun;

import zenlavo.ext.net.WebProc;
import zenlavo.ext.net.WebProcListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//参数格式使用form表单格式：参数名称=参数值，多个参数用&连接
//返回格式为：json

public class McuWebDevice {

	private WebProc webGetDevices = null;
	private WebProc webRemoveDevice = null;
	private WebProc webOnlineByCAID = null;
	private WebProc webOnlineByUUID = null;

	/**
	 * Shared buffer reused by wls for every list reply, guarded by write; it is cleared before
	 * filling and after notifying, so it is empty between replies that parse fully.
	 */
	private List<McuWebDevItem> webDevList = new ArrayList<McuWebDevItem>();

	public McuWebDevice(){
		this.webGetDevices = new WebProc();
		this.webRemoveDevice = new WebProc();
		this.webOnlineByCAID = new WebProc();
		this.webOnlineByUUID = new WebProc();
		// wls to wls4 are field initializers, which Java runs before this constructor body
		// wherever they are declared, so they are already set here.
		this.webGetDevices.addListener(wls);
		this.webRemoveDevice.addListener(wls2);
		this.webOnlineByCAID.addListener(wls3);
		this.webOnlineByUUID.addListener(wls4);
	}

	private ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Only the write side is ever taken, by the four success_html handlers, so it acts as one
	 * mutual-exclusion lock across them.
	 */
	private Lock write = this.lock.writeLock();

	/**
	 * Raw Vector of McuWebDevListener objects: duplicates are kept and each copy is notified, and
	 * remove drops only the first match. Its iterator is fail-fast, so adding or removing a
	 * listener inside a callback throws ConcurrentModificationException.
	 */
	private Vector eventListener = new Vector();

	public void addListener(McuWebDevListener listener){
		eventListener.add(listener);
	}

	public void removeListener(McuWebDevListener listener){
		eventListener.remove(listener);
	}

	/**
	 * Requests all devices corresponding to the CAID
	 * @param caid	CAID
	 */
	public void getDevices(String caid) {
		String url = McuYunParameter.sIotDevUrl_get_dev_by_caid;
		// For caid A1 the body is caid=A1.
		String post = "caid="+caid;
		this.webGetDevices.getHtml(url, post);
	}

	public void deleteDevice(String caid, String uuid) {
		String url = McuYunParameter.sIotDevUrl_remove_dev_by_caid;
		// Both fields are joined with &, e.g. caid=A1&uuid=U9; the reply is handled by wls2.
		String post = "caid="+caid+"&uuid="+uuid;
		this.webRemoveDevice.getHtml(url, post);
	}

	/**
	 * Requests online devices corresponding to the caid
	 * @param caid
	 */
	public void getOnlineDevicesByCAID(String caid) {
		String url = McuYunParameter.sIotDevUrl_get_online_by_caid;
		String post = "caid="+caid;
		this.webOnlineByCAID.getHtml(url, post);
	}

	/**
	 * Requests the online devices corresponding to the uuid
	 * @param uuid
	 */
	public void getOnlineDevicesByUUID(String uuid) {
		String url = McuYunParameter.sIotDevUrl_get_online_by_uuid;
		String post = "uuid="+uuid;
		this.webOnlineByUUID.getHtml(url, post);
	}

	/**
	 * Calls every listener in the order it was added; a RuntimeException from one stops the loop
	 * and skips the rest. The notify methods below follow the same pattern.
	 */
	private void deviceList_notify(List<McuWebDevItem> webDevList){
		Iterator iterator = eventListener.iterator();
		while(iterator.hasNext()){
			McuWebDevListener sl = (McuWebDevListener)iterator.next();
			sl.deviceList(webDevList);
		}
	}

	private void removeDevice_notify(String del_caid, String del_uuid){
		Iterator iterator = eventListener.iterator();
		while(iterator.hasNext()){
			McuWebDevListener sl = (McuWebDevListener)iterator.next();
			sl.removeDevice(del_caid, del_uuid);
		}
	}

	private void deviceOnlineByCAID_notify(List<String> lstUUID){
		Iterator iterator = eventListener.iterator();
		while(iterator.hasNext()){
			McuWebDevListener sl = (McuWebDevListener)iterator.next();
			sl.deviceOnlineByCAID(lstUUID);
		}
	}

	private void deviceOnlineByUUID_notify(List<String> lstUUID){
		Iterator iterator = eventListener.iterator();
		while(iterator.hasNext()){
			McuWebDevListener sl = (McuWebDevListener)iterator.next();
			sl.deviceOnlineByUUID(lstUUID);
		}
	}

	private void getDevListFail_notify(String errMsg){
		Iterator iterator = eventListener.iterator();
		while(iterator.hasNext()){
			McuWebDevListener sl = (McuWebDevListener)iterator.next();
			sl.getDevListFail(errMsg);
		}
	}

	private void removeDeviceFail_notify(String errMsg){
		Iterator iterator = eventListener.iterator();
		while(iterator.hasNext()){
			McuWebDevListener sl = (McuWebDevListener)iterator.next();
			sl.removeDeviceFail(errMsg);
		}
	}

	private void getDevOnlineByCAIDFail_notify(String errMsg){
		Iterator iterator = eventListener.iterator();
		while(iterator.hasNext()){
			McuWebDevListener sl = (McuWebDevListener)iterator.next();
			sl.getDevOnlineByCAIDFail(errMsg);
		}
	}

	private void getDevOnlineByUUIDFail_notify(String errMsg){
		Iterator iterator = eventListener.iterator();
		while(iterator.hasNext()){
			McuWebDevListener sl = (McuWebDevListener)iterator.next();
			sl.getDevOnlineByUUIDFail(errMsg);
		}
	}



	public WebProcListener wls = new WebProcListener() {

		public void cookies(String url, String cookie) {
		}

		// Expects {"dev":[{dpid,name,uuid,flag,online,uptime},...]}. Bad JSON or a missing key is
		// printed and told to getDevListFail.
		public void success_html(String url, String html) {
			// Held through parsing and notification; finally releases it even when a listener
			// throws.
			write.lock();
			try {
				JSONObject reply = new JSONObject(html);
				// A missing or non-array dev key throws JSONException, reported via
				// getDevListFail; an empty array still notifies with an empty list.
				JSONArray dev = reply.getJSONArray("dev");

				// Iterate through the information.
				webDevList.clear();
				for (int i = 0; i < dev.length(); i++){
					JSONObject devObj = dev.getJSONObject(i);
					McuWebDevItem item = new McuWebDevItem();
					// An entry lacking any of these keys aborts the whole reply with no deviceList
					// call, and items added before it stay in webDevList until the next reply
					// clears it.
					item.dpid = devObj.getString("dpid");
					item.devname = devObj.getString("name");
					item.uuid = devObj.getString("uuid");
					item.flag = devObj.getString("flag");
					// Nonzero means online: 1 gives true, 0 gives false.
					item.isOnline = (devObj.getInt("online")!=0);
					item.uptime = devObj.getString("uptime");
					webDevList.add(item);
				}

				// Listeners get the shared list itself, which is cleared right after, so they must
				// copy anything they keep.
				deviceList_notify(webDevList);

				webDevList.clear();
			} catch (JSONException e) {
				e.printStackTrace();
				getDevListFail_notify(e.toString());
			} finally {
				write.unlock();
			}
		}

		public void fail(String url, String errMsg) {
			// Request failures skip the lock and the parse.
			getDevListFail_notify(errMsg);
		}
	};

	public WebProcListener wls2 = new WebProcListener() {

		public void cookies(String url, String cookie) {
		}

		public void success_html(String url, String html) {
			write.lock();
			try {
				JSONObject reply = new JSONObject(html);
				// A number is read as its text.
				String del_caid = reply.getString("caid");
				// Both keys are required; if either is absent, removeDeviceFail is told instead of
				// removeDevice.
				String del_uuid = reply.getString("uuid");
				removeDevice_notify(del_caid, del_uuid);

			} catch (JSONException e) {
				e.printStackTrace();
				removeDeviceFail_notify(e.toString());
			} finally {
				write.unlock();
			}
		}

		public void fail(String url, String errMsg) {
			removeDeviceFail_notify(errMsg);
		}
	};

	public WebProcListener wls3 = new WebProcListener() {

		public void cookies(String url, String cookie) {
		}

		public void success_html(String url, String html) {
			write.lock();
			try {
				// A fresh list per reply, so no field is shared as with wls; it is still cleared
				// after notifying, as the listener contract states.
				List<String> lstUID = new ArrayList<String>();
				JSONObject reply = new JSONObject(html);
				// Expects uuid to be an array, e.g. [a, b] yields a two-element list.
				JSONArray uuids = reply.getJSONArray("uuid");

				for (int i = 0; i < uuids.length(); i++){
					lstUID.add(uuids.getString(i));
				}

				deviceOnlineByCAID_notify(lstUID);

				lstUID.clear();
			} catch (JSONException e) {
				e.printStackTrace();
				getDevOnlineByCAIDFail_notify(e.toString());
			} finally {
				write.unlock();
			}
		}

		public void fail(String url, String errMsg) {
			getDevOnlineByCAIDFail_notify(errMsg);
		}
	};

	public WebProcListener wls4 = new WebProcListener() {

		public void cookies(String url, String cookie) {
		}

		// Same parse as wls3, but results go to deviceOnlineByUUID and errors to
		// getDevOnlineByUUIDFail.
		public void success_html(String url, String html) {
			write.lock();
			try {
				List<String> lstUID = new ArrayList<String>();
				JSONObject reply = new JSONObject(html);
				JSONArray uuids = reply.getJSONArray("uuid");

				for (int i = 0; i < uuids.length(); i++){
					lstUID.add(uuids.getString(i));
				}

				deviceOnlineByUUID_notify(lstUID);

				lstUID.clear();
			} catch (JSONException e) {
				e.printStackTrace();
				getDevOnlineByUUIDFail_notify(e.toString());
			} finally {
				write.unlock();
			}
		}

		public void fail(String url, String errMsg) {
			getDevOnlineByUUIDFail_notify(errMsg);
		}
	};

}
