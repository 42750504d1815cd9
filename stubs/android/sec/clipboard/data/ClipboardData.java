/*
 * Stand-in for the device's clipboard framework: the base type of the clips that ClipboardExManager keeps.
 */
package android.sec.clipboard.data;

public abstract class ClipboardData {
	/** Whether the clip's content was set; the clipboard keeps no clip without it. */
	public abstract boolean hasContent();
}
