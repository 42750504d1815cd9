/*
 * Stand-in for the device's clipboard framework: an image clip, kept as the path of its file.
 */
package android.sec.clipboard.data.list;

import android.sec.clipboard.data.ClipboardData;

public class ClipboardDataBitmap extends ClipboardData {
	private String mBitmapPath = null;
	private String mExtraDataPath = null;

	/** False, and nothing kept, for a path that names no file. */
	public boolean SetBitmapPath(String path) {
		if (!isFile(path)) {
			return false;
		}
		mBitmapPath = path;
		return true;
	}

	public String GetBitmapPath() {
		return mBitmapPath;
	}

	public void SetExtraDataPath(String path) {
		mExtraDataPath = path;
	}

	public boolean HasExtraData() {
		return mExtraDataPath != null && mExtraDataPath.length() > 0;
	}

	public String GetExtraDataPath() {
		return mExtraDataPath;
	}

	@Override
	public boolean hasContent() {
		return mBitmapPath != null;
	}
}
