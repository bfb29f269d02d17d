/*
 * Fixed endpoints: the host and port that getIotDispath queries for a relay address, plus HTTP
 * query addresses formed by appending script paths to one base address.
 */
package zenlavo.yun;

public class McuYunParameter {
    // IPV4的iot服务器地址以及端口
    public static final String IOT_URL_IPV4 = "iot.cloud.example";
    public static final int IOT_PORT_IPV4 = 9004;

    // 设备查询服务器地址
    public static final String sIotDevUrl = "http://dev.cloud.example:8088";
    // 通过CAID查询设备
    public static final String sIotDevUrl_get_dev_by_caid = sIotDevUrl + "/get-dev.php";
    public static final String sIotDevUrl_remove_dev_by_caid = sIotDevUrl + "/remove-dev.php";
    // 通过CAID查询设备的在线状态
    public static final String sIotDevUrl_get_online_by_caid = sIotDevUrl + "/get-online.php";
    // 通过设备UUID查询是否在线
    public static final String sIotDevUrl_get_online_by_uuid = sIotDevUrl + "/check-online.php";
}
