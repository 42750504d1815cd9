/*
 * Copies the file behind the "uriPath" extra into the app's files directory and, when a new copy
 * is written, puts a ClipboardDataUri on the clipboard. That item holds the original URI and uses
 * the copy as its preview image. CompareFile settles a name clash by sampling both files: matching
 * content means the file is already saved and a toast says so. Differing content is saved under a
 * name that adds the source's parent folder. The files directory is emptied of regular files once
 * it lists six or more entries, and showToast keeps one Toast for the service's lifetime.
 */
package com.samsung.clipboardsaveservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemProperties;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.data.list.ClipboardDataUri;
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

public class ClipboardCopyUriAppService extends ClipboardAppService {

	private static final String TAG = "ClipboardServiceEx";

	/**
	 * Created by the first showToast call and reused after that.
	 */
	private Toast mToast = null;
	Context mContext = null;
	private boolean mDarkTheme = true;
	final int LIMIT_FILE_COUNT = 6;		/*	limit file count	*/
  
	/**
	 * Returns true only if both files have the same nonzero size and a sample of up to five blocks
	 * of up to 128 bytes, spread through them, match byte for byte; missing files and I/O errors
	 * give false. Example with 1000 bytes: the block is 128, 1000/128 = 7 is capped at 5 blocks,
	 * and the gap is (1000 - 640)/5 = 72. So bytes 0-127, 200-327, 400-527, 600-727 and 800-927
	 * are compared. Files of 128 bytes or less are compared whole.
	 */
	private boolean CompareFile(String path, String path2) {
    	boolean bSameData = false;
    	FileInputStream fisSrc = null;
    	FileInputStream fisDest = null;
    	BufferedInputStream bisSrc = null;
    	BufferedInputStream bisDest = null;
        int iTotalSize = 0; 
    	long checkingSkipSrc = -1;
    	long checkingSkipDest = -1;
    	int maxCountByStep = 5;
    	int maxDataSizePerStep = 128;
    	int dataSizePerStep = 0;
    	int dataInterval = 0;
    	int countByStep = 0;
    	int i = 0;
    	
    	try {
    		
    		fisSrc = new FileInputStream(path);
    		fisDest = new FileInputStream(path2);
    		
    		iTotalSize = (int) fisSrc.getChannel().size();
    		
    		if(iTotalSize != (int) fisDest.getChannel().size()) {
    			fisSrc.close();
    			fisDest.close();
    			return false;
    		}
    		
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    		return false;
    	} catch (IOException e) {
    		e.printStackTrace();
    		
    		try {
    			fisSrc.close();
        		fisDest.close();
    		} catch (IOException e1) {
    			e1.printStackTrace();
    		}
    		
    		return false;
    	}
    	
    	// Two empty files count as different, which also keeps the divisions below from dividing
    	// by zero.
    	if(iTotalSize < 1)
    	{
    		try {
    			fisSrc.close();
    			fisDest.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    			return false;
    		}
    		
    		return false;
    	}
    	
        try {
        	
        	if(iTotalSize <= maxDataSizePerStep)
        		dataSizePerStep = iTotalSize;
        	else
        		dataSizePerStep = maxDataSizePerStep;
        	
        	if((countByStep = iTotalSize/dataSizePerStep) >= maxCountByStep)
        		countByStep = maxCountByStep;
        	
        	dataInterval = (iTotalSize-(dataSizePerStep*countByStep))/countByStep;
        	bSameData = true;
        	byte [] readSrcData = new byte[dataSizePerStep];
        	byte [] readDestData = new byte[dataSizePerStep];
        	bisSrc = new BufferedInputStream(fisSrc);
			bisDest = new BufferedInputStream(fisDest);
        	
			for(i = 0 ; i < countByStep ; i++) {
				if(bSameData!=true)
					break;
				
				// the destination is only read when the source read returned data
				if(bisSrc.read(readSrcData, 0, dataSizePerStep) > 0
						&& bisDest.read(readDestData, 0, dataSizePerStep) > 0) {
					
					for(int j = 0 ; j < dataSizePerStep ; j++) {
						if(bSameData!=true)
							break;
						
						if (readSrcData[j] == readDestData[j]) {
							bSameData = true;
						} else {
							bSameData = false;
						}
					}
				}
				
				checkingSkipSrc = bisSrc.skip(dataInterval);
        		checkingSkipDest = bisDest.skip(dataInterval);
				
				// When a gap was wanted but either skip moved 0 bytes or fewer, the end was
				// reached and the remaining blocks are not read.
				if(dataInterval > 0 && (checkingSkipSrc<=0 || checkingSkipDest<=0))
					break;
			}
        } catch (IOException e) {
            e.printStackTrace();
            bSameData = false;
        } finally {
            try {
            	if(bisSrc!=null)
            		bisSrc.close();
            	
            	if(bisDest!=null)
            		bisDest.close();
            	
            	if (fisSrc != null)
                    fisSrc.close();
            	
            	if (fisDest != null)
                    fisDest.close();
            } catch (IOException e) {
            	Log.d(TAG,"ClipboardCopyUriAppService. close : "+e.getMessage());
                e.printStackTrace();
            }
            
        }
		return bSameData;
    }
	
	@Override
	public int onStartService(Intent intent, int startId) {
		mContext = this;
		ClipboardExManager mCM = (ClipboardExManager) getSystemService("clipboardEx");
		FileHelper mFileHelper = FileHelper.getInstance();
		String uriPath = intent.getStringExtra("uriPath");		/*	path	*/
		// Only the path part is used to reach the file; the full URI is what goes into the
		// clipboard item.
		Uri uri = Uri.parse(uriPath);
		uriPath = uri.getPath();
		boolean defaultTheme;
		
		if (SystemProperties.get("ro.build.scafe.cream").equals("black")) {
			defaultTheme = true;
		} else {
			defaultTheme = false;
		}
		
		mDarkTheme = intent.getBooleanExtra("darkTheme", defaultTheme);
		Log.i(TAG, "defaultTheme :" + defaultTheme + ", mDarkTheme :" + mDarkTheme);

		String pastePath = getFilesDir().toString() + "/";
		
		// A URI without a path part gives null here, and the request is only logged.
		if (uriPath == null) {
			Log.w(TAG, "ClipboardCopyUriAppService. received uriPath is null");
		} else {
			File copyFile = new File (uriPath);		//  use specified path  
			File pasteFile = new File ( pastePath );

			if(!mFileHelper.checkFile(copyFile)) {
				Log.w(TAG,"ClipboardCopyUriAppService. No target file");
			}
			else {
				String savePath = pastePath+copyFile.getName();
				
				mFileHelper.makeDir(pasteFile);
				
				if(pasteFile.isDirectory() && pasteFile.canRead() && pasteFile.canWrite() && pasteFile.exists())
				{
					File [] list = pasteFile.listFiles();
					
					/*
					* If number of files is limit count or more, then all of files in temp path are deleted.
					*/
					if (list != null) {
						// Only regular files are deleted, though directories count toward the
						// threshold.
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
				
				ClipboardDataUri mClipUri =  null;
				// Every branch below either sets bOverwrite after a successful copy and SetUri, or
				// clears isCopy. So the final step runs exactly when both are true and mClipUri
				// exists.
				boolean bOverwrite = false;
				boolean isCopy = true;
				
 				if(!mFileHelper.checkFile(savefile)) {
 					if(mFileHelper.fileCopy(copyFile,savefile)){
 						mClipUri = new ClipboardDataUri();

						if(false == mClipUri.SetUri(uri)) {
							Log.w(TAG, "ClipboardCopyUriAppService. Error Copy Clipboard [SetUri]");
							isCopy = false;
						}
						else
							bOverwrite = true;
					}
 					else {
						Log.w(TAG,"ClipboardCopyUriAppService. Failed to copy file");
						isCopy = false;
					}
				}
				else {
					// Same name, but the sampled contents differ.
					if(!CompareFile(uriPath, savePath)) {
						// a different file with the same name exists: save it under "<name>-<parent folder>.<ext>"
						StringTokenizer st = new StringTokenizer(copyFile.getName(), ".");
						// Example: "photo.v2.jpg" from folder "DCIM" tokenizes to photo, v2, jpg,
						// and count is 2. The loop adds ".v2" and the last token supplies the
						// extension, giving "photo.v2-DCIM.jpg". "a.jpg" gives "a-DCIM.jpg", and a
						// name without a dot, such as "notes", gives "notes-DCIM".
						String convertPath = pastePath+st.nextToken();
						String parentName = copyFile.getParentFile().getName();
						int count = st.countTokens();
						
						if(count>1) {
							for(int i = 1 ; i < count ; i++) {
								convertPath = convertPath+"."+st.nextToken();
							}
						}
						
						convertPath = convertPath+"-"+parentName+(st.hasMoreTokens() ? "."+st.nextToken() : "");
						
						savefile = new File(convertPath);
						
						// The renamed file is not compared; if it already exists, the item counts
						// as already saved.
						if(!mFileHelper.checkFile(savefile)) {
							if(mFileHelper.fileCopy(copyFile,savefile)){
								mClipUri = new ClipboardDataUri();
	
								if(false == mClipUri.SetUri(uri)) {
									Log.w(TAG, "ClipboardCopyUriAppService. Error Copy Clipboard [SetUri]");
									isCopy = false;
								}
								else
									bOverwrite = true;
							}
							else {
								Log.w(TAG,"ClipboardCopyUriAppService. Failed to copy file");
								isCopy = false;
							}
						}
	 					else {
		 					if (mContext != null) {
		 						showToast(mContext.getResources().getString(R.string.clipboard_already_exists));
								Log.i(TAG, "ClipboardCopyUriAppService. The same file already exists");
							} else {
								Log.w(TAG, "ClipboardCopyUriAppService. mContext is null");
							}
							isCopy = false;
		 				}
					}
 					else {
	 					if (mContext != null) {
	 						showToast(mContext.getResources().getString(R.string.clipboard_already_exists));
							Log.i(TAG, "ClipboardCopyUriAppService. The same file already exists");
						} else {
							Log.w(TAG, "ClipboardCopyUriAppService. mContext is null");
						}
						isCopy = false;
	 				}
				}
 				
 				if(isCopy) {
 					
 					Context selectedContext;
 					if(bOverwrite) {
	 					// The preview points at the file actually written, which is the renamed
	 					// file in the clash case, while the item keeps the original URI.
	 					if(mClipUri.setPreviewImgPath(savefile.getPath())) {
	 						if (mDarkTheme == true) {
								selectedContext = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault);

							} else {
								selectedContext = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
							}
	 						if(false == mCM.setDataWithoutSendingOrginalClipboard(selectedContext, mClipUri)) {
								Log.w(TAG, "ClipboardCopyUriAppService. Error Copy Clipboard [setDataWithoutSendingOrginalClipboard]");
							}
						}
	 					else {
	 						Log.w(TAG, "ClipboardCopyUriAppService. Error Copy Clipboard [setPreviewImgPath]");
						}
 					}
 				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * onBind
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "ClipboardCopyUriAppService onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void showToast(String msg) {
		if (mContext != null) {
			// The Toast is built once, with the theme in force at that moment. Later calls only
			// replace its text, so a different "darkTheme" on a later start does not change it.
			if (mToast == null) {
				Context selectedContext;

				if (mDarkTheme == true) {
					selectedContext = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault);
					mToast = Toast.makeText(selectedContext, msg, Toast.LENGTH_SHORT);

				} else {
					selectedContext = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
					mToast = Toast.makeText(selectedContext, msg, Toast.LENGTH_SHORT);
				}
					
			} else {
				mToast.setText(msg);
			}

			mToast.show();
		} else {
			Log.w(TAG, "ClipboardCopyUriAppService. mContext is null");
		}
	}
}
