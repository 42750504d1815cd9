/*
 * Base for the clipboard save services: each start command marks the process important through the
 * activity manager with a fresh binder token, runs the subclass's onStartService synchronously,
 * then clears importance with the same token and stops for that startId. A null intent skips all
 * of this. START_NOT_STICKY is returned in every case.
 */
package com.samsung.clipboardsaveservice;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public abstract class ClipboardAppService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			Log.d("ClipboardAppService", "intent is null");
		} else {
			Log.d("ClipboardAppService", "onStartCommand, intent : " + intent.getAction());
			super.onStartCommand(intent, flags, startId);

			// The same token must be passed to stopSelf so the importance set here can be cleared.
			IBinder token = new Binder();
			IActivityManager am = ActivityManagerNative.getDefault();
			try {
				am.setProcessImportant(token, android.os.Process.myPid(), true, "ClipboardServiceEx");
				Log.e("ClipboardServiceEx", "setProcessForeground");
			} catch (RemoteException e) {
				Log.e("ClipboardServiceEx", "setProcessForeground fail!");
				e.printStackTrace();
			}

			onStartService(intent, startId);
			// Runs right after onStartService returns, so subclass work must finish synchronously;
			// the return value of onStartService is ignored.
			stopSelf(startId, am, token);
		}
		return START_NOT_STICKY;
	}
	private void stopSelf(int startId, IActivityManager am, IBinder token) {
		try {
			am.setProcessImportant(token, android.os.Process.myPid(), false, "ClipboardServiceEx");
			Log.e("ClipboardServiceEx", "setProcessForeground!");
		} catch (RemoteException e) {
			Log.e("ClipboardServiceEx", "setProcessForeground fail!!");
			e.printStackTrace();
		}
		super.stopSelf(startId);
	}
	public abstract int onStartService(Intent intent, int startId);
}
