// Stand-in for one device on the LAN, for MSDSearchDev and SearchDev; a real device is not rebuilt.
// Run: java stubs/LanDevice.java <uuid> <flag> <name>
// Listens on 228.0.0.8:2288 and 228.8.8.8:12345 and answers each probe from a socket of its own.
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;

public class LanDevice {
	public static void main(String[] args) throws Exception {
		String uuid = args[0];
		String json = "{\"f\":\"" + args[1] + "\",\"n\":\"" + args[2] + "\"}";
		DatagramSocket reply = new DatagramSocket();

		byte[] msd = ("RMSD" + uuid + "," + json + "\0").getBytes();
		byte[] parameter = (uuid + "\0" + json + "\0").getBytes();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(new byte[] { (byte) 0xAA, 0, (byte) parameter.length });
		frame.write(parameter);
		frame.write(0xBA);
		byte[] framed = frame.toByteArray();

		listen(reply, "228.0.0.8", 2288, msd, framed);
		listen(reply, "228.8.8.8", 12345, msd, framed);
		System.out.println("ready " + reply.getLocalPort());
	}

	static void listen(DatagramSocket reply, String group, int port, byte[] msd, byte[] framed)
			throws Exception {
		MulticastSocket sock = new MulticastSocket(port);
		sock.joinGroup(InetAddress.getByName(group));
		new Thread(() -> {
			byte[] buf = new byte[512];
			while (true) {
				try {
					DatagramPacket in = new DatagramPacket(buf, buf.length);
					sock.receive(in);
					byte[] probe = Arrays.copyOf(in.getData(), in.getLength());
					byte[] answer = null;
					if (Arrays.equals(probe, "FMSD".getBytes()))
						answer = msd;
					else if (Arrays.equals(probe, new byte[] { (byte) 0xAA, 0, 0, (byte) 0xBA }))
						answer = framed;
					if (answer != null)
						reply.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
