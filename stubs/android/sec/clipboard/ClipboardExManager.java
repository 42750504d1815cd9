/*
 * Stand-in for the device's clipboard framework (android.sec.clipboard), which no registry serves.
 * It holds only what the app calls: the enabled state and persona id that whoever registers it as
 * "clipboardEx" gives it, and the clip that the clipboard now holds.
 */
package android.sec.clipboard;

import android.content.Context;
import android.sec.clipboard.data.ClipboardData;

public class ClipboardExManager {
	private final boolean mEnabled;
	private final int mPersonaId;
	private ClipboardData mData = null;

	public ClipboardExManager(boolean enabled, int personaId) {
		mEnabled = enabled;
		mPersonaId = personaId;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public int getPersonaId() {
		return mPersonaId;
	}

	/** Sets the clip and tells the user. */
	public boolean setData(Context context, ClipboardData data) {
		return keep(data);
	}

	/** Sets the clip without telling the user. */
	public boolean setDataWithoutNoti(Context context, ClipboardData data) {
		return keep(data);
	}

	/** Sets the clip without handing it on to the platform's own clipboard. */
	public boolean setDataWithoutSendingOrginalClipboard(Context context, ClipboardData data) {
		return keep(data);
	}

	/** The clip that the clipboard now holds, or null. */
	public ClipboardData getData() {
		return mData;
	}

	private boolean keep(ClipboardData data) {
		if (data == null || !data.hasContent()) {
			return false;
		}
		mData = data;
		return true;
	}
}
