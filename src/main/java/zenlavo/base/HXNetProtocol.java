/*
 * Checks and unpacks one net frame at the front of a buffer into a TzhNetFrame_Cmd and reports
 * success through isOK. It never returns a consumed count.
 */
package zenlavo.base;

/**
 * A frame is 0xAA, the flag's length F, F flag bytes, the parameter's length P, P parameter
 * bytes, 0xBA.
 */
public class HXNetProtocol {
	public static void hxNetGetFrame(byte[] buf, int len, TzhNetFrame_Cmd cmd, TzhBoolean isOK) {
		isOK.b = false;
		len = Math.min(len, buf.length);
		if (len < 4 || (byte) 0xAA != buf[0])
			return;
		int flagLen = buf[1] & 0xff;
		// The first parameter byte comes after the flag bytes and the P byte: flagLen 1 gives
		// parPos 4.
		int parPos = 2 + flagLen + 1;
		if (parPos > len)
			return;
		int parLen = buf[parPos - 1] & 0xff;
		int endPos = parPos + parLen;
		// The 0xBA must lie within len, so a frame cut before it fails. Bytes after it are
		// ignored.
		if (endPos >= len || (byte) 0xBA != buf[endPos])
			return;
		cmd.flag = new byte[flagLen];
		System.arraycopy(buf, 2, cmd.flag, 0, flagLen);
		cmd.parameter = new byte[parLen];
		System.arraycopy(buf, parPos, cmd.parameter, 0, parLen);
		cmd.parameter_len = parLen;
		isOK.b = true;
	}
}
