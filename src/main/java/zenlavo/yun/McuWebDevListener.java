package zenlavo.yun;

import java.util.EventListener;
import java.util.List;

//webapi 设备管理
public interface McuWebDevListener extends EventListener {
	/**
	 * The list passed here is emptied as soon as this call returns, so copy it to keep it.
	 */
	void deviceList(List<McuWebDevItem> webDevList);
	void removeDevice(String del_caid, String del_uuid);
	/**
	 * The lists passed to deviceOnlineByCAID and deviceOnlineByUUID are emptied too as soon as
	 * the call returns.
	 */
	void deviceOnlineByCAID(List<String> lstUUID);
	void deviceOnlineByUUID(List<String> lstUUID);

	void getDevListFail(String errMsg);
	void removeDeviceFail(String errMsg);
	void getDevOnlineByCAIDFail(String errMsg);
	void getDevOnlineByUUIDFail(String errMsg);
}
