/*
 * Stand-in for the device's clipboard framework: the base type of the clips that ClipboardExManager keeps.
 */
package android.sec.clipboard.data;

import java.io.File;

public abstract class ClipboardData {
	/** Whether the clip's content was set; the clipboard keeps no clip without it. */
	public abstract boolean hasContent();

	/** Whether the path names a file. */
	protected static boolean isFile(String path) {
		return path != null && new File(path).isFile();
	}
}
