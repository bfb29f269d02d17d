/*
 * Builds and parses mini frames for a byte stream. miniDataGet looks only at the front of a
 * receive buffer, and the caller shortens that buffer by the count it returns, then calls again.
 */
package zenlavo.base;

/**
 * A mini frame is 0xA5, the payload's length as two bytes (low byte first), then the payload.
 */
public class HXMiniData {
	private static final byte HEAD = (byte) 0xA5;

	public static byte[] miniDataCreate(int len, byte[] buf) {
		byte[] frame = new byte[3 + len];
		frame[0] = HEAD;
		frame[1] = (byte) (len & 0xff);
		// Only 16 bits of len are written: len 300 gives the bytes 0x2C, 0x01.
		frame[2] = (byte) ((len >> 8) & 0xff);
		System.arraycopy(buf, 0, frame, 3, len);
		return frame;
	}

	/**
	 * Returns the count of bytes the caller drops: junk before the next head, or a whole frame
	 * (ok.b true, payload in out); 0 while the frame is not whole yet.
	 */
	public static int miniDataGet(byte[] buf, int len, TzhMiniData out, TzhBoolean ok) {
		ok.b = false;
		if (len <= 0)
			return 0;
		if (HEAD != buf[0]) {
			// Starts at 1 because buf[0] is known not to be the head. With no head within len, all
			// len bytes count as junk.
			int i = 1;
			while (i < len && HEAD != buf[i])
				i++;
			return i;
		}
		if (len < 3)
			return 0;
		// Masking with 0xff undoes Java's signed bytes: 0x2C, 0x01 give 44 | 256 = 300.
		int payloadLen = (buf[1] & 0xff) | ((buf[2] & 0xff) << 8);
		if (len < 3 + payloadLen)
			return 0;
		out.parameter = new byte[payloadLen];
		System.arraycopy(buf, 3, out.parameter, 0, payloadLen);
		out.parameter_len = payloadLen;
		ok.b = true;
		return 3 + payloadLen;
	}
}
