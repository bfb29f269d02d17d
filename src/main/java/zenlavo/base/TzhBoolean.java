/*
 * A mutable boolean box the parsers set to report success through an argument.
 */
package zenlavo.base;

public class TzhBoolean {
	public boolean b;
}
