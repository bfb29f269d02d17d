/*
 * Callbacks reporting, per URL, the fetched HTML, an error message, or the cookies received.
 */
package zenlavo.ext.net;

import java.util.EventListener;

public interface WebProcListener extends EventListener {
	void success_html(String url,String html);
	void fail(String url,String errmsg);
	void cookies(String url,String cookies);
}
