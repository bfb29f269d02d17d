// Stand-in for the device-management web API, for McuWebDevice; the real server is not rebuilt.
// Run: java stubs/WebApiServer.java stubs/devices.txt
// devices.txt: one device a line, tab-separated: caid, uuid, dpid, name, flag, online (0 or 1), uptime.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves four form-posted endpoints on port 8088 from the tab-separated device list loaded at
 * start: listing a caid's devices, removing one caid/uuid pair in memory only, and listing online
 * uuids by caid or uuid. Each request locks the shared list, and failures return an empty body
 * with 400 or 404.
 */
public class WebApiServer {
	static final List<String[]> devices = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Paths.get(args[0])))
			if (!line.isEmpty())
				devices.add(line.split("\t"));
		HttpServer server = HttpServer.create(new InetSocketAddress(8088), 0);
		server.createContext("/", WebApiServer::handle);
		server.start();
		System.out.println("ready");
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String path = ex.getRequestURI().getPath();
		String caid = form.get("caid"), uuid = form.get("uuid");
		int status = 200;
		StringBuilder json = new StringBuilder();
		synchronized (devices) {
			if (path.equals("/get-dev.php") && caid != null) {
				List<String> items = new ArrayList<>();
				for (String[] d : devices)
					if (d[0].equals(caid))
						items.add("{\"dpid\":" + quote(d[2]) + ",\"name\":" + quote(d[3]) + ",\"uuid\":" + quote(d[1])
								+ ",\"flag\":" + quote(d[4]) + ",\"online\":" + Integer.parseInt(d[5])
								+ ",\"uptime\":" + quote(d[6]) + "}");
				json.append("{\"dev\":[").append(String.join(",", items)).append("]}");
			} else if (path.equals("/remove-dev.php") && caid != null && uuid != null) {
				if (devices.removeIf(d -> d[0].equals(caid) && d[1].equals(uuid)))
					json.append("{\"caid\":").append(quote(caid)).append(",\"uuid\":").append(quote(uuid)).append('}');
				else
					status = 404;
			} else if ((path.equals("/get-online.php") && caid != null)
					|| (path.equals("/check-online.php") && uuid != null)) {
				List<String> items = new ArrayList<>();
				for (String[] d : devices)
					if ((caid != null ? d[0].equals(caid) : d[1].equals(uuid)) && !d[5].equals("0"))
						items.add(quote(d[1]));
				json.append("{\"uuid\":[").append(String.join(",", items)).append("]}");
			} else {
				status = path.matches("/(get-dev|remove-dev|get-online|check-online)\\.php") ? 400 : 404;
			}
		}
		byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
