/*
 * Forwards clipboard save broadcasts to the matching save service in this package, but only when
 * the extended clipboard is enabled and the Knox restriction provider does not report the
 * clipboard as disallowed for the current persona. Each of the four known actions maps to an
 * explicit service intent, and the extras that service reads are copied across. Any other action
 * is logged and dropped without starting a service.
 */
package com.samsung.clipboardsaveservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.sec.clipboard.ClipboardExManager;
import android.util.Log;

public class ClipboardAppReceiver extends BroadcastReceiver {
	/**
	 * Overwritten from the system property on every onReceive before any intent is built, so this
	 * initial value is never forwarded.
	 */
	private boolean mDarkTheme = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		ClipboardExManager cm = (ClipboardExManager) context
				.getSystemService("clipboardEx");
		int userId = cm.getPersonaId();
		if (!cm.isEnabled()) {
			Log.d("ClipboardAppReceiver", "not enabled! onReceive(), " + userId);
			return;
		} else {
			// The selection string is used as the column name to read back, and selectionArgs
			// carry the value and the persona id; a null cursor is treated as allowed.
			Uri uri = Uri.parse("content://com.sec.knox.provider/RestrictionPolicy1");
			String[] selectionArgs = new String[] {"true", Integer.toString(userId)};
			Cursor cr = context.getContentResolver().query(uri, null, "isClipboardAllowedAsUser", selectionArgs, null);
			if (cr != null) {
				boolean isRestricted = false;
				// The cursor is closed on every path: before rethrowing, before the restricted
				// early return, and after an allowed result.
				try {
					cr.moveToFirst();
					// Only the exact string "false" in the first row blocks the broadcast; any
					// other value lets it through.
					isRestricted = cr.getString(cr.getColumnIndex("isClipboardAllowedAsUser")).equals("false");
				} catch (Throwable e) {
					cr.close();
					throw e;
				}
				if (isRestricted) {
					cr.close();
					return;
				}
				cr.close();
			}
		}

		// Fallback theme only: a "darkTheme" extra sent by the caller still wins at each putExtra
		// below.
		if (SystemProperties.get("ro.build.scafe.cream").equals("black")) {
		    mDarkTheme = true;
		} else {
		    mDarkTheme = false;
		}

		Intent appService = new Intent();
		String action = intent.getAction();
		Log.i("ClipboardAppReceiver", "BroadcastReceiver : onReceive : "
				+ action);
		if (action.equals("com.samsung.clipboardsaveservice.CLIPBOARD_COPY_RECEIVER")) {
			appService.setAction("com.samsung.clipboardsaveservice.CLIPBOARD_COPY_SERVICE");
			appService.setComponent(new ComponentName("com.samsung.clipboardsaveservice", "com.samsung.clipboardsaveservice.ClipboardCopyFileAppService"));
			appService.putExtra("copyPath", intent.getStringExtra("copyPath"));
			appService.putExtra("extraDataPath", intent.getStringExtra("extraDataPath"));
			appService.putExtra("darkTheme", intent.getBooleanExtra("darkTheme", mDarkTheme));
			// noToast is forwarded only for file copies; the delete, HTML and URI services receive
			// no such extra.
			appService.putExtra("noToast", intent.getBooleanExtra("noToast", false));
		} else if (action
				.equals("com.samsung.clipboardsaveservice.CLIPBOARD_DELETE_RECEIVER")) {
			appService.setAction("com.samsung.clipboardsaveservice.CLIPBOARD_DELETE_SERVICE");
			appService.setComponent(new ComponentName("com.samsung.clipboardsaveservice", "com.samsung.clipboardsaveservice.ClipboardDeleteFileAppService"));
			appService.putExtra("deletePath", intent.getStringExtra("deletePath"));
			appService.putExtra("extraDataPath", intent.getStringExtra("extraDataPath"));
		} else if (action
				.equals("com.samsung.clipboardsaveservice.CLIPBOARD_COPY_HTML_RECEIVER")) {
			appService.setAction("com.samsung.clipboardsaveservice.CLIPBOARD_COPY_HTML_SERVICE");
			appService.setComponent(new ComponentName("com.samsung.clipboardsaveservice", "com.samsung.clipboardsaveservice.ClipboardCopyHtmlAppService"));
			appService.putExtra("htmlPath", intent.getStringExtra("htmlPath"));
			appService.putExtra("darkTheme", intent.getBooleanExtra("darkTheme", mDarkTheme));
		} else if (action.equals("com.samsung.clipboardsaveservice.CLIPBOARD_COPY_URI_RECEIVER")) {
			appService.setAction("com.samsung.clipboardsaveservice.CLIPBOARD_COPY_URI_SERVICE");
			appService.setComponent(new ComponentName("com.samsung.clipboardsaveservice", "com.samsung.clipboardsaveservice.ClipboardCopyUriAppService"));
			appService.putExtra("uriPath", intent.getStringExtra("uriPath"));
			appService.putExtra("darkTheme", intent.getBooleanExtra("darkTheme", mDarkTheme));
		} else {
			Log.e("ClipboardAppReceiver", "Receive fail action : " + action);
			return;
		}
		// Reached only when one of the four actions matched, since the else branch returns first.
		context.startService(appService);
	}
}
