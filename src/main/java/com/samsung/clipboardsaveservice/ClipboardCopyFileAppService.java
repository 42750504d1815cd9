/*
 * Copies a file into the app's files directory and places it on the extended clipboard as a bitmap
 * clip, optionally copying an extra data file beside it. When that directory already holds six or
 * more entries, its regular files are deleted first. If a file of the same name is already stored,
 * a sampled byte comparison decides: matching content shows an "already exists" toast, different
 * content is copied under a name that adds the source's parent directory. When the caller's user
 * and the clipboard persona differ and either id is 100 or more, the copied files are deleted
 * instead of being set on the clipboard.
 */
package com.samsung.clipboardsaveservice;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.data.list.ClipboardDataBitmap;
import android.sec.clipboard.util.FileHelper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

public class ClipboardCopyFileAppService extends ClipboardAppService {

	Context mContext = null;
	private boolean mDarkTheme = true;
	/**
	 * Entry count in the files directory at which all its regular files are removed before a new
	 * copy.
	 */
	final int LIMIT_FILE_COUNT = 6;

	/**
	 * Returns true when sizes match and up to 5 sampled blocks of up to 128 bytes are equal.
	 * Example for a 1000-byte file: buffSize 128, iRepeat 7, iCnt 5, fileOffset (1000-640)/5 = 72,
	 * so it reads 128 bytes then skips 72, five times. For a 50-byte file: buffSize 50, iCnt 1,
	 * fileOffset 0, so the whole file is compared. Open failure, size mismatch, empty files and IO
	 * errors all return false.
	 */
	private boolean CompareFile(String sourcePath, String destPath)
	{
		boolean result = false;
		FileInputStream fisSrc = null;
		FileInputStream fisDest = null;

		try {
			fisSrc = new FileInputStream(sourcePath);
			fisDest = new FileInputStream(destPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return result;
		}

		int fileSize = 0;
		try {
			fileSize = (int)fisSrc.getChannel().size();
			if(fileSize != (int)fisDest.getChannel().size()) {
				fisSrc.close();
				fisDest.close();
				return result;
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fisSrc.close();
				fisDest.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return result;
		}

		// Empty files never count as equal, and this return also keeps buffSize from being 0 in
		// the division that computes iRepeat.
		if(fileSize < 1) {
			try {
				fisSrc.close();
				fisDest.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		result = true;

		int buffSize = 128; //128byte
		if(fileSize < buffSize) {
			buffSize = fileSize;
		}
		int iCnt = 5; // read count - readCount x 128byte
		int iRepeat = fileSize/buffSize;
		if(iRepeat < iCnt) {
			iCnt = iRepeat;
		}
		int fileOffset = (fileSize - (buffSize * iCnt))/iCnt;

		byte readSrcData[] = new byte[buffSize];
		byte readDestData[] = new byte[buffSize];

		BufferedInputStream bisSrc = null;
		BufferedInputStream bisDest = null;
		try {
			bisSrc = new BufferedInputStream(fisSrc);
			bisDest = new BufferedInputStream(fisDest);
			for(int i=0; i<iCnt && result == true; i++) {
				// If either read returns nothing, the block is not compared and result stays true.
				if(bisSrc.read(readSrcData, 0, buffSize) > 0 && bisDest.read(readDestData, 0, buffSize) > 0) {
					for(int j=0; j<buffSize && result == true; j++) {
						if(readSrcData[j] != readDestData[j]) {
							result = false;
						}
					}
				}
				long skipCheckSrc = bisSrc.skip(fileOffset);
				long skipCheckDest = bisDest.skip(fileOffset);

				// A zero offset legitimately skips 0 bytes, so only a stalled positive skip ends
				// the sampling early.
				if(fileOffset > 0 && (skipCheckSrc <= 0 || skipCheckDest <= 0)) {
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} finally {
			try {
				if(bisSrc != null) {
					bisSrc.close();
				}
				if(bisDest != null) {
					bisDest.close();
				}
				if(fisSrc != null) {
					fisSrc.close();
				}
				if(fisDest != null) {
					fisDest.close();
				}
			} catch (IOException e) {
				Log.d("ClipboardServiceEx", "ClipboardCopyFileAppService. close : " + e.getMessage());
				e.printStackTrace();
			}
		}

		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Reused across showToast calls so a later message replaces the earlier text instead of
	 * stacking toasts.
	 */
	private Toast mToast = null;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("ClipboardServiceEx",
				"ClipboardCopyFileAppService onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public int onStartService(Intent intent, int startId) {
		// Used as the base for the themed contexts and for resources in the toast paths.
		mContext = this;

		ClipboardExManager mCM = (ClipboardExManager) getSystemService("clipboardEx");
		FileHelper mFileHelper = FileHelper.getInstance();

		String copyPath = intent.getStringExtra("copyPath");
		String extraDataPath = intent.getStringExtra("extraDataPath");
		boolean noToast = intent.getBooleanExtra("noToast", false);

		boolean defaultTheme = SystemProperties.get("ro.build.scafe.cream").equals("black");
		// The caller's "darkTheme" extra wins; the system property only supplies the default.
		mDarkTheme = intent.getBooleanExtra("darkTheme", defaultTheme);
		Log.i("ClipboardServiceEx", "defaultTheme :" + defaultTheme + ", mDarkTheme :" + mDarkTheme);
		// Trailing slash lets file names be appended directly, so savePath is the files directory
		// plus the source's name.
		String pastePath = getFilesDir().toString() + "/";

		if (copyPath == null) {
			Log.w("ClipboardServiceEx", "ClipboardCopyFileAppService. received copyPath is null");
			return START_NOT_STICKY;
		} else {
			File copyFile = new File(copyPath);
			File pasteFile = new File(pastePath);

			if (!mFileHelper.checkFile(copyFile)) {
				Log.w("ClipboardServiceEx", "ClipboardCopyFileAppService. No target file");
				return START_NOT_STICKY;
			}
			String savePath = pastePath + copyFile.getName();

			mFileHelper.makeDir(pasteFile);

			// listFiles counts directories toward the limit, but only regular files are deleted;
			// with six files present all six are removed before the copy.
			if(pasteFile.isDirectory() && pasteFile.canRead() && pasteFile.canWrite() && pasteFile.exists()){
				File[] list = pasteFile.listFiles();
				if(list != null && list.length >= LIMIT_FILE_COUNT) {
					for(int i=0; i< list.length; i++) {
						 if(list[i].isFile() && list[i].exists()) {
							 list[i].delete();
						 }
					 }
				}
			}

			// No stored file has this name yet, so the source is copied under its own name.
			if (!mFileHelper.checkFile(new File(savePath))) {
				if (mFileHelper.fileCopy(copyFile, new File(savePath))) {
					ClipboardDataBitmap mClipBmp = new ClipboardDataBitmap();
					if (!mClipBmp.SetBitmapPath(savePath)) {
						Log.w("ClipboardServiceEx", "ClipboardCopyFileAppService. Error Copy Clipboard [SetBitmap]");
						return START_NOT_STICKY;
					}

					Context context;
					if (mDarkTheme) {
						context = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault);
					} else {
						context = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
					}

					String extraDataSavePath = null;
					// The extra data is attached only if its source exists and no file of that
					// name is stored yet; otherwise the clip is set without it.
					if(extraDataPath != null && extraDataPath.length() > 0) {
						File extraDataFile = new File(extraDataPath);
						if (!mFileHelper.checkFile(extraDataFile)) {
							Log.w("ClipboardServiceEx", "ClipboardCopyFileAppService. No target file. extraDataPath :" + extraDataPath);
						}else {
							extraDataSavePath = pastePath + extraDataFile.getName();
							if (!mFileHelper.checkFile(new File(extraDataSavePath))) {
								if (mFileHelper.fileCopy(extraDataFile, new File(extraDataSavePath))) {
									mClipBmp.SetExtraDataPath(extraDataSavePath);
									if (mClipBmp.HasExtraData()) {
										mClipBmp.GetExtraDataPath();
									}
								}else{
									Log.w("ClipboardServiceEx", "could not copy...");
								}
							}else{
								Log.w("ClipboardServiceEx", "extraDataSavePath file already exists...");
							}
						}
					}
					int myUserId = UserHandle.myUserId();
					int currentuser = mCM.getPersonaId();
					Log.e("ClipboardServiceEx", "current user" +currentuser);
					// Example: myUserId 0 and persona 100 deletes both copies and sets nothing; 0
					// and 0, or 0 and 10, fall through to setting the clip.
					if((myUserId != currentuser) && ((currentuser >= 100) || (myUserId >= 100))){
						File savedfile = new File(savePath);
						if(mFileHelper.checkFile(savedfile)){
							mFileHelper.delete(savedfile);
						}
						if(extraDataSavePath != null) {
							File extrasavedfile = new File(extraDataSavePath);
							if(mFileHelper.checkFile(extrasavedfile)){
								mFileHelper.delete(extrasavedfile);
							}
						}
					}else{
						boolean result;
						// setDataWithoutNoti is used when the caller asked for no toast.
						if(noToast) {
							result = mCM.setDataWithoutNoti(context, mClipBmp);
						} else {
							result = mCM.setData(context, mClipBmp);
						}
						if (!result) {
							Log.w("ClipboardServiceEx", "ClipboardCopyFileAppService. Error Copy Clipboard [setData]");
						}
					}
				} else {
					Log.w("ClipboardServiceEx", "ClipboardCopyFileAppService. Failed to copy file");
				}
			} else if (!CompareFile(copyPath, savePath)) {
				// Example: /sdcard/DCIM/photo.v2.jpg gives tokens photo, v2 and jpg; the loop
				// appends ".v2", then "-DCIM" and ".jpg" are added, giving photo.v2-DCIM.jpg. A
				// name with no dot, such as photo, becomes photo-DCIM.
				StringTokenizer st = new StringTokenizer(copyFile.getName(), ".");
				String convertPath = pastePath + st.nextToken();
				String parentName = copyFile.getParentFile().getName();

				int count = st.countTokens();
				if(count >1){
					for(int i=1;i<count; i++) {
						convertPath = convertPath + "." + st.nextToken();
					}
				}
				convertPath = convertPath + "-" + parentName + (st.hasMoreTokens() ? "." + st.nextToken() : "");

				// An existing derived name is reported as already present without comparing its
				// content.
				if (mFileHelper.checkFile(new File(convertPath))) {
					if (mContext != null) {
						showToast(mContext.getResources().getString(R.string.clipboard_already_exists));
						Log.i("ClipboardServiceEx", "ClipboardCopyFileAppService. The same file already exists");
					} else {
						Log.w("ClipboardServiceEx", "ClipboardCopyFileAppService. mContext is null");
					}
				} else {
					if (mFileHelper.fileCopy(copyFile, new File(convertPath))) {
						ClipboardDataBitmap mClipBmp = new ClipboardDataBitmap();
						if (!mClipBmp.SetBitmapPath(convertPath)) {
							Log.w("ClipboardServiceEx", "ClipboardCopyFileAppService. Error Copy Clipboard [SetBitmap]");
							return START_NOT_STICKY;
						}

						Context context;
						if (mDarkTheme) {
							context = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault);
						} else {
							context = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
						}

						boolean result;
						if(noToast) {
							result = mCM.setDataWithoutNoti(context, mClipBmp);
						} else {
							result = mCM.setData(context, mClipBmp);
						}
						if (!result) {
							Log.w("ClipboardServiceEx", "ClipboardCopyFileAppService. Error Copy Clipboard [setData]");
						}
					} else {
						Log.w("ClipboardServiceEx", "ClipboardCopyFileAppService. Failed to copy file");
					}
				}
			} else {
				// Same name and matching sampled content, so nothing is copied or set.
				if (mContext != null) {
					showToast(mContext.getResources().getString(R.string.clipboard_already_exists));
					Log.i("ClipboardServiceEx", "ClipboardCopyFileAppService. The same file already exists");
				} else {
					Log.w("ClipboardServiceEx", "ClipboardCopyFileAppService. mContext is null");
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * The theme is fixed when the first toast is created; later calls only change its text, so a
	 * theme change between starts does not restyle an existing toast.
	 */
	private void showToast(String str) {
		if (mContext != null) {
			if (mToast == null) {
				if (mDarkTheme) {
					Context context = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault);
					mToast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
				} else {
					Context context = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
					mToast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
				}
			} else {
				mToast.setText(str);
			}
			mToast.show();
		} else {
			Log.w("ClipboardServiceEx", "ClipboardCopyFileAppService. mContext is null");
		}
	}
}
