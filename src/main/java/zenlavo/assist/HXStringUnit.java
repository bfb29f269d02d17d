/*
 * Turns a zero-ended run of bytes inside a larger buffer into a String.
 */
package zenlavo.assist;

public class HXStringUnit {
	/**
	 * The text from buf[start] up to the first 0 byte, stopping at end or at the end of buf.
	 * Decoded with the default charset, as the callers measure it back with getBytes().
	 */
	public static String getStringByByteArray(byte[] buf, int start, int end) {
		int stop = Math.min(end, buf.length);
		int i = start;
		while (i < stop && buf[i] != 0)
			i++;
		// Also covers a start at or past stop, so an empty or out-of-range slice gives "" instead
		// of an exception.
		if (i <= start)
			return "";
		return new String(buf, start, i - start);
	}
}
