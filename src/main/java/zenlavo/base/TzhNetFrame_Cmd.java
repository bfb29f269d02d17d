/*
 * Holder that hxNetGetFrame fills with a frame's flag and parameter bytes.
 */
package zenlavo.base;

public class TzhNetFrame_Cmd {
	public byte[] flag;
	public byte[] parameter;
	public int parameter_len;
}
