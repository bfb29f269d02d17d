// Stand-in for the IoT cloud, its dispatch server and its relay, for McuYun; the relay and the
// devices behind it are not rebuilt: a device named online echoes what is sent to it.
// Run: java stubs/IotServer.java <online-uuid>...
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class IotServer {
	static final int DISPATCH_PORT = 9004, RELAY_PORT = 9005;
	static List<String> online;

	public static void main(String[] args) throws Exception {
		online = Arrays.asList(args);
		ServerSocket dispatch = new ServerSocket(DISPATCH_PORT);
		ServerSocket relay = new ServerSocket(RELAY_PORT);
		new Thread(() -> {
			while (true) {
				try (Socket s = dispatch.accept()) {
					s.getOutputStream().write(new byte[] { 127, 0, 0, 1,
							(byte) (RELAY_PORT & 0xff), (byte) (RELAY_PORT >> 8) });
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		System.out.println("ready");
		while (true) {
			Socket s = relay.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			out.write(0);
			String login = "";
			while (!login.endsWith("iot-user\0"))
				login += (char) in.readUnsignedByte();
			out.write(1);
			while (true) {
				if (in.readUnsignedByte() != 0xA5)
					continue;
				int len = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
				byte[] payload = new byte[len];
				in.readFully(payload);
				byte[] answer = answer(payload);
				if (answer != null) {
					out.write(new byte[] { (byte) 0xA5, (byte) answer.length, (byte) (answer.length >> 8) });
					out.write(answer);
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** The relay's answer to one payload, by its first byte; null for none. */
	static byte[] answer(byte[] p) {
		int zero = 1;
		while (zero < p.length && p[zero] != 0)
			zero++;
		if (zero >= p.length)
			return p.length == 1 && p[0] == 2 ? new byte[] { 3 } : null;
		String uuid = new String(p, 1, zero - 1);
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		switch (p[0]) {
		case 4:
		case 6:
			a.write(p[0] + 1);
			a.write(p, 1, zero);
			return a.toByteArray();
		case 8:
			a.write(9);
			a.write(p, 1, zero);
			a.write(online.contains(uuid) ? 1 : 0);
			return a.toByteArray();
		case 0:
			if (!online.contains(uuid))
				return null;
			a.write(1);
			a.write(p, 1, p.length - 1);
			return a.toByteArray();
		}
		return null;
	}
}
