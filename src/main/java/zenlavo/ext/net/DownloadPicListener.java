/*
 * Callbacks reporting a picture download's saved file path, a connection failure for a URL, or a
 * failed save.
 */
package zenlavo.ext.net;

import java.util.EventListener;

public interface DownloadPicListener extends EventListener  {
	void success(String filePath);//Filename of the directory;
	void connect_fail(String url);
	void save_pic_fail(String filePath);
}
