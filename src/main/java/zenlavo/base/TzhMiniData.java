/*
 * Holder that miniDataGet fills with a frame's payload and its length.
 */
package zenlavo.base;

public class TzhMiniData {
	public byte[] parameter;
	public int parameter_len;
}
