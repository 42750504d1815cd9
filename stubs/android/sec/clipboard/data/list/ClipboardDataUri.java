/*
 * Stand-in for the device's clipboard framework: a URI clip with the path of a preview image.
 */
package android.sec.clipboard.data.list;

import android.net.Uri;
import android.sec.clipboard.data.ClipboardData;

public class ClipboardDataUri extends ClipboardData {
	private Uri mUri = null;
	private String mPreviewImgPath = null;

	public boolean SetUri(Uri uri) {
		if (uri == null) {
			return false;
		}
		mUri = uri;
		return true;
	}

	public Uri GetUri() {
		return mUri;
	}

	/** False, and nothing kept, for a path that names no file. */
	public boolean setPreviewImgPath(String path) {
		if (!isFile(path)) {
			return false;
		}
		mPreviewImgPath = path;
		return true;
	}

	public String getPreviewImgPath() {
		return mPreviewImgPath;
	}

	@Override
	public boolean hasContent() {
		return mUri != null;
	}
}
