/*
 * Stand-in for the device's clipboard framework: the debug flags that the services read.
 */
package android.sec.clipboard.data;

public class ClipboardDefine {
	public static final boolean DEBUG = true;
	public static final boolean INFO_DEBUG = true;
}
