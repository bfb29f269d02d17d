/*
 * Unit tests for the three byte parsers, each given a whole input, a cut one and a malformed one.
 */
package zenlavo.base;

import static org.junit.Assert.*;

import org.junit.Test;

import zenlavo.assist.HXStringUnit;

public class FrameTest {
	/**
	 * Lets byte values above 127 be written as ints: 0xAA becomes -86.
	 */
	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	@Test
	public void netFrameWholeCutAndWrongEnd() {
		TzhNetFrame_Cmd cmd = new TzhNetFrame_Cmd();
		TzhBoolean ok = new TzhBoolean();
		// The flag length is 1 (byte 7) and the parameter length is 3 ('a', 0, 'b'), with 0xBA at
		// index 7. The trailing 9 shows that extra bytes are ignored.
		byte[] frame = bytes(0xAA, 1, 7, 3, 'a', 0, 'b', 0xBA, 9);
		HXNetProtocol.hxNetGetFrame(frame, frame.length, cmd, ok);
		assertTrue(ok.b);
		assertArrayEquals(bytes(7), cmd.flag);
		assertArrayEquals(bytes('a', 0, 'b'), cmd.parameter);
		assertEquals(3, cmd.parameter_len);

		// With len 7 the end byte at index 7 is out of range, so the cut frame fails.
		HXNetProtocol.hxNetGetFrame(frame, 7, cmd, ok);
		assertFalse(ok.b);

		frame[7] = (byte) 0xBB;
		HXNetProtocol.hxNetGetFrame(frame, frame.length, cmd, ok);
		assertFalse(ok.b);
	}

	@Test
	public void miniDataCreateGetSplitAndJunk() {
		TzhMiniData out = new TzhMiniData();
		TzhBoolean ok = new TzhBoolean();
		// The fourth input byte, 99, lies past len 3 and is not copied.
		byte[] frame = HXMiniData.miniDataCreate(3, bytes(5, 'x', 0, 99));
		assertArrayEquals(bytes(0xA5, 3, 0, 5, 'x', 0), frame);

		// The header is read but the payload is short, so 0 means wait for more bytes.
		assertEquals(0, HXMiniData.miniDataGet(frame, 4, out, ok));
		assertFalse(ok.b);
		assertEquals(6, HXMiniData.miniDataGet(frame, 6, out, ok));
		assertTrue(ok.b);
		assertEquals(3, out.parameter_len);
		assertArrayEquals(bytes(5, 'x', 0), out.parameter);

		// The first call drops the two junk bytes before the head.
		byte[] junk = bytes(1, 2, 0xA5, 1, 0, 3);
		assertEquals(2, HXMiniData.miniDataGet(junk, junk.length, out, ok));
		assertFalse(ok.b);
		// With no head within the first two bytes, the scan runs to len and drops both.
		assertEquals(2, HXMiniData.miniDataGet(junk, 2, out, ok));
	}

	@Test
	public void stringStopsAtZeroAndAtEnd() {
		byte[] buf = bytes('R', 'a', 'b', 0, 'c');
		assertEquals("ab", HXStringUnit.getStringByByteArray(buf, 1, 5));
		assertEquals("a", HXStringUnit.getStringByByteArray(buf, 1, 2));
		// An end past the buffer is clamped, and a tail without a 0 ends at the buffer's end.
		assertEquals("c", HXStringUnit.getStringByByteArray(buf, 4, 99));
	}
}
