/*
 * Each getHtml call starts a new thread, sends a form-encoded UTF-8 body, and returns at once. On
 * that thread every registered listener hears, in order of registration, a Set-Cookie value if
 * there is one, then the body decoded as UTF-8. Instead, listeners get a failure message for a
 * status outside 2xx or for any IOException. All listener calls run on the worker thread, never on
 * the caller's.
 */
package zenlavo.ext.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Vector;

/**
 * POSTs a form body on a thread of its own and tells its listeners the reply.
 */
public class WebProc {
	/**
	 * Holds WebProcListener objects. The Vector is raw, so each element is cast when it is used.
	 */
	private Vector eventListener = new Vector();

	public void addListener(WebProcListener listener) {
		eventListener.add(listener);
	}

	public void getHtml(final String url, final String post) {
		Runnable th = new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(post.getBytes(StandardCharsets.UTF_8));
					out.close();

					int code = conn.getResponseCode();
					// Any status outside 200–299 ends the request with fail alone, and the body is
					// never read.
					if (code < 200 || code > 299) {
						notify_fail(url, "HTTP " + code);
						return;
					}
					String cookie = conn.getHeaderField("Set-Cookie");
					// Cookies are told before the body, so a listener has them by the time
					// success_html arrives.
					if (cookie != null) {
						for (Iterator iterator = eventListener.iterator(); iterator.hasNext();)
							((WebProcListener) iterator.next()).cookies(url, cookie);
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					// read gives -1 at the end of the stream. With a non-empty buffer it does not
					// return 0, so this loop ends only at the end of the stream.
					while ((n = in.read(buf)) > 0)
						body.write(buf, 0, n);
					in.close();
					String html = new String(body.toByteArray(), StandardCharsets.UTF_8);
					for (Iterator iterator = eventListener.iterator(); iterator.hasNext();)
						((WebProcListener) iterator.next()).success_html(url, html);
				} catch (IOException e) {
					// Covers a malformed URL, a refused connection, and a failed write or read.
					// Exceptions thrown by a listener are not caught here and end the thread, but
					// the finally still runs.
					notify_fail(url, e.toString());
				} finally {
					// conn is null only when the URL or openConnection threw before it was set.
					if (conn != null)
						conn.disconnect();
				}
			}
		};
		new Thread(th).start();
	}

	private void notify_fail(String url, String errmsg) {
		for (Iterator iterator = eventListener.iterator(); iterator.hasNext();)
			((WebProcListener) iterator.next()).fail(url, errmsg);
	}
}
