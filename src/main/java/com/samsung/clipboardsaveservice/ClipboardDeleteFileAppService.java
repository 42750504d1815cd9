/*
 * Deletes the file named by the "deletePath" extra, and optionally the one named by
 * "extraDataPath", but only where it resolves to a location inside the app's files directory, the
 * directory the copy services here write to.
 */
package com.samsung.clipboardsaveservice;

import android.content.Intent;
import android.os.IBinder;
import android.sec.clipboard.util.FileHelper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class ClipboardDeleteFileAppService extends ClipboardAppService  {

	private static final String TAG = "ClipboardServiceEx";

	@Override
	public int onStartService(Intent intent, int startId) {
		FileHelper mFileHelper = FileHelper.getInstance();
		String deletePath = intent.getStringExtra("deletePath");
		String extraDataPath = intent.getStringExtra("extraDataPath");
		String pastePath = getFilesDir().toString() + "/";
		File deleteFile = new File (deletePath);			//  get working path or temporary path
		File pasteFile = new File ( pastePath );

		// The extra file is handled only when the main target exists and the files directory is
		// accessible.
		if(!mFileHelper.checkFile(deleteFile)) {
			Log.w(TAG, "ClipboardDeleteFileAppService. No target file");
		}
		else {
			if(pasteFile.isDirectory() && pasteFile.canRead() && pasteFile.canWrite() && pasteFile.exists())
			{
				if(isInsideDir(deleteFile, pasteFile)) {
					Log.i(TAG, "ClipboardDeleteFileAppService. Temp file will be deleted");
					mFileHelper.delete(deleteFile);
				}
				else {
					Log.w(TAG, "ClipboardDeleteFileAppService. Target file is not in temp path");
				}

				if(extraDataPath!=null && extraDataPath.length() > 0) {
					File extraDataFile = new File(extraDataPath);

					if(mFileHelper.checkFile(extraDataFile) && isInsideDir(extraDataFile, pasteFile)) {
						mFileHelper.delete(extraDataFile);
					}
				}
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * appended separator keeps a sibling such as ".../files2/x" from matching ".../files/", and
	 * the directory itself fails the test. A resolution error returns false, so nothing is
	 * deleted.
	 */
	private boolean isInsideDir(File file, File dir) {
		try {
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			Log.w(TAG, "ClipboardDeleteFileAppService. getCanonicalPath : " + e.getMessage());
			return false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "ClipboardDeleteFileAppService onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * onBind
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
