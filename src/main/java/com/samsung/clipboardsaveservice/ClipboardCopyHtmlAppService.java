package com.samsung.clipboardsaveservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemProperties;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.data.ClipboardDefine;
import android.sec.clipboard.data.list.ClipboardDataHtml;
import android.sec.clipboard.util.ClipboardProcText;
import android.sec.clipboard.util.FileHelper;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.io.File;

public class ClipboardCopyHtmlAppService extends ClipboardAppService {

	private static final String TAG = "ClipboardServiceEx";

	Context mContext = null;
	private boolean mDarkTheme = true;
	/**
	 * Pruning threshold: when the files directory lists this many entries or more, every regular
	 * file in it is deleted before the new copy is made.
	 */
	final int LIMIT_FILE_COUNT = 6;		/*	limit file count	*/
	
	@Override
	public int onStartService(Intent intent, int startId) {
		mContext = this;
		ClipboardExManager mCM = (ClipboardExManager) getSystemService("clipboardEx");
		FileHelper mFileHelper = FileHelper.getInstance();
		String htmlPath = intent.getStringExtra("htmlPath");		/*	path	*/
		String firstImagePath = "";		/*	first Image path	*/
		boolean defaultTheme;
		Context selectedContext;

		// The build property only supplies the default; a "darkTheme" extra in the intent
		// overrides it.
		if (SystemProperties.get("ro.build.scafe.cream").equals("black")) {
			defaultTheme = true;
		} else {
			defaultTheme = false;
		}
		
		mDarkTheme = intent.getBooleanExtra("darkTheme", defaultTheme);
		Log.i(TAG, "defaultTheme :" + defaultTheme + ", mDarkTheme :" + mDarkTheme);
		
		if (mDarkTheme == true) {
			selectedContext = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault);

		} else {
			selectedContext = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
		}
		
		// A null extra makes htmlPath.toString() throw. Like any failure here, it is only logged
		// and leaves firstImagePath at "", which later takes the branch that sets the HTML without
		// an image.
		try {
			firstImagePath = ClipboardProcText.getImgFileNameFormHtml(htmlPath.toString());
			firstImagePath = Uri.decode(firstImagePath);			
		} catch (Exception e) {
			if (ClipboardDefine.DEBUG) {
				Log.e(TAG, "getFirstImage : " + e.getMessage());
			}
		}

		// A null result stops here, and nothing is put on the clipboard.
		if (firstImagePath == null) {
			Log.w(TAG, "ClipboardCopyHtmlAppService. received firstImagePath is null");
		} else {
			
			if (firstImagePath.length() < 1) {
				if (ClipboardDefine.DEBUG) {
					Log.w(TAG, "getFirstImage : FileName is empty.");
				}
			}

			if (ClipboardDefine.INFO_DEBUG) {
				Log.i(TAG, "firstImagePath = " + firstImagePath);
			}

			if (firstImagePath.length() > 7 && firstImagePath.substring(0, 7).compareTo("file://") == 0){
				firstImagePath = firstImagePath.substring(7, firstImagePath.length()); /*file:// - 7 */
				if (ClipboardDefine.INFO_DEBUG) {
					Log.i(TAG, "getFilePathBitmap : Substring Filepath  - " + firstImagePath);
				}
			} else{
		    	// A path under emulated storage is used unchanged. Any other form, including an
		    	// empty name, is not copied; the HTML is set on its own and the method returns,
		    	// also returning early if setHtml fails.
		    	if(firstImagePath.contains("storage/emulated/")) {
		    		if (ClipboardDefine.INFO_DEBUG) {
		    			Log.i(TAG, "directly use firstImagePath...getFilePathBitmap : Substring Filepath  - " + firstImagePath);
		    		}
		    	}
		    	else {
					if (ClipboardDefine.DEBUG) {
						Log.i(TAG, "This file type should be set directly to ClipboardExManager.");
					}

					ClipboardDataHtml mClipHtml =  new ClipboardDataHtml();
					
					if(false == mClipHtml.setHtml(htmlPath)) {
						if (ClipboardDefine.DEBUG) {
							Log.w(TAG, "ClipboardCopyHtmlAppService. Error Copy Clipboard [SetHTMLFragment.SetHTMLFragment]");
						}
						return START_NOT_STICKY;
					}
					if(false == mCM.setData(selectedContext, mClipHtml)) {
						if (ClipboardDefine.DEBUG) {
							Log.w(TAG, "ClipboardCopyHtmlAppService. Error Copy Clipboard [setData]");
						}
					}
					return START_NOT_STICKY;
		    	}
			}

			if (ClipboardDefine.INFO_DEBUG) {
				Log.i(TAG, "after firstImagePath = " + firstImagePath);
			}
			String pastePath = getFilesDir().toString() + "/";
			File copyFile = new File (firstImagePath);		
			File pasteFile = new File (pastePath);

			// If the image file is missing, nothing reaches the clipboard, not even the HTML.
			if(!mFileHelper.checkFile(copyFile)) {
				Log.w(TAG, "ClipboardCopyHtmlAppService. No target file");
			}
			else {
				String savePath = pastePath+copyFile.getName();
				if (ClipboardDefine.INFO_DEBUG) {
					Log.i(TAG, "savePath = " + savePath);
				}
				mFileHelper.makeDir(pasteFile);
				if(pasteFile.isDirectory() && pasteFile.canRead() && pasteFile.canWrite() && pasteFile.exists())
				{
					File [] list = pasteFile.listFiles();
				
					/*
					* If number of files is limit count or more, then all of files in temp path are deleted.
					*/
					if (list != null) {
						// list.length also counts directories, but only regular files are deleted.
						// For example, with five images and one folder all five images go,
						// possibly including an earlier copy with this same name, which is then
						// copied again below.
						if(list.length >= LIMIT_FILE_COUNT) {
							for (int i=0 ; i<list.length ; i++) { 
								if(list[i].isFile() && list[i].exists()) {
									list[i].delete();
								}
							}
						}
					}
				}

				File savefile = new File(savePath);
				// A file already present under the target name is reused as it is, without
				// comparing or overwriting; otherwise the copy must succeed before anything is
				// set.
				if(mFileHelper.checkFile(savefile) || mFileHelper.fileCopy(copyFile,savefile)) {
					ClipboardDataHtml mClipHtml =  new ClipboardDataHtml();
					
					Log.i(TAG,"ClipboardCopyFileAppService. savePath = "+savePath);
					
					if (false == mClipHtml.setHtml(htmlPath)) {
						Log.w(TAG, "ClipboardCopyHtmlAppService. Error Copy Clipboard [SetHTMLFragment.SetHTMLFragment]");
					}
					else {
						if (false == mClipHtml.setFirstImgPath(savePath)) {
                            Log.w(TAG, "ClipboardCopyHtmlAppService. Error Copy Clipboard [SetHTMLFragment.SetFirstImgPath]");
                        } else{
                            if (ClipboardDefine.INFO_DEBUG) {
                                Log.i(TAG, "ClipboardCopyHtmlAppService. mClipHtml.GetFirstImgPath() :"+mClipHtml.getFirstImgPath());
                            }
                            if (false == mCM.setData(selectedContext, mClipHtml)) {
                                Log.w(TAG, "ClipboardCopyHtmlAppService. Error Copy Clipboard [setData]");
                            }
                        }
					}
				}
				else {
					Log.w(TAG,"ClipboardCopyHtmlAppService. Failed to copy file");
				}
			}
		}
		return START_NOT_STICKY;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "ClipboardCopyHtmlAppService onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}
	

	/**
	 * onBind
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service cannot be bound, only started.
		return null;
	}
}
