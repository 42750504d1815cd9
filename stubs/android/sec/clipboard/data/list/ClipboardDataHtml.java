/*
 * Stand-in for the device's clipboard framework: an HTML clip with the path of its first image.
 */
package android.sec.clipboard.data.list;

import android.sec.clipboard.data.ClipboardData;

public class ClipboardDataHtml extends ClipboardData {
	private String mHtml = null;
	private String mFirstImgPath = null;

	/** False, and nothing kept, for null or empty HTML. */
	public boolean setHtml(String html) {
		if (html == null || html.length() == 0) {
			return false;
		}
		mHtml = html;
		return true;
	}

	public String getHtml() {
		return mHtml;
	}

	/** False, and nothing kept, for a path that names no file. */
	public boolean setFirstImgPath(String path) {
		if (!isFile(path)) {
			return false;
		}
		mFirstImgPath = path;
		return true;
	}

	public String getFirstImgPath() {
		return mFirstImgPath;
	}

	@Override
	public boolean hasContent() {
		return mHtml != null;
	}
}
