/*
 * A started service that saves a file named by the intent's "copyPath" extra into the directory
 * given by "pastePath", tells the user the outcome with a toast, and broadcasts an intent so the
 * new file gets scanned. onStart creates the target directory and copies under the original name
 * when that name is free. If the name is taken, CompareFile samples both files; only when they
 * differ is a second name built by inserting the source's parent folder name before the last
 * extension. showToast reuses one Toast, whose theme comes from the "darkTheme" extra read before
 * any toast is shown.
 */
package com.samsung.clipboardsaveservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.data.ClipboardDefine;
import android.sec.clipboard.util.FileHelper;
import android.util.secutil.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

public class ClipboardSaveFileAppService extends Service {
    /** Toast Message Object */
    private Toast mToast = null;

    /** Service context */
    Context mContext = null;

    /**
     * Read from the intent on each start, but it only picks the theme when mToast is first
     * created; a toast that already exists keeps its original theme.
     */
    private boolean mDarkTheme = true;

    /**
     * Compare contents of two files.
     * return result of binary comparing
     */
    private boolean CompareFile(String strCopyPath, String strSavePath) {
        // Starts false so every early return below reports "different": a missing file, a size
        // mismatch, a read error or an empty file.
        boolean isSameData = false;
        FileInputStream fisSrc = null;
        FileInputStream fisDest = null;
        BufferedInputStream bisSrc = null;
        BufferedInputStream bisDest = null;

        try {
            fisSrc = new FileInputStream(strCopyPath);
            fisDest = new FileInputStream(strSavePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return isSameData;
        }

        int srcSize = 0;
        int destSize = 0;

        try {
            // Sizes come from the file channels, so no bytes are read before the cheap size check
            // rejects files of unequal length.
            srcSize = (int) fisSrc.getChannel().size();
            destSize = (int) fisDest.getChannel().size();

            /** If file sizes are different, return value of isSameData is "false" */
            if (srcSize != destSize) {
                isSameData = false;
                fisSrc.close();
                fisDest.close();
                return isSameData;
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fisSrc.close();
                fisDest.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return isSameData;
        }

        // Both sizes are equal here, so this catches two empty files, and they are reported as
        // different; an empty duplicate therefore takes the renaming path in onStart.
        if (srcSize < 1) {  /** If size is 0, return value of isSameData is "false" */
            isSameData = false;
            try {
                fisSrc.close();
                fisDest.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return isSameData;
        } else {
            isSameData = true; // Default Value
        }

        // Compare up to 5 samples of at most 128 bytes each
        final int MAX_CNT = 128;
        // Worked example: srcSize 1000 gives realCnt 128, sampleCnt 7, iCnt 5, iSkip (1000-640)/5
        // = 72, so 128-byte samples start at offsets 0, 200, 400, 600 and 800. srcSize 100 gives
        // realCnt 100, iCnt 1 and iSkip 0, so the whole file is compared.
        int realCnt = (srcSize <= MAX_CNT) ? srcSize : MAX_CNT;
        int sampleCnt = srcSize / realCnt;
        int iCnt = (sampleCnt >= 5) ? 5 : sampleCnt;
        int iSkip = (srcSize - (realCnt * iCnt)) / iCnt;

        byte[] arrSrc = new byte[realCnt];
        byte[] arrDest = new byte[realCnt];

        try {
            bisSrc = new BufferedInputStream(fisSrc);
            bisDest = new BufferedInputStream(fisDest);
            // Both streams read and skip identical amounts, so each sample pair covers the same
            // offsets in both files.
            for (int i = 0; i < iCnt; i++) {
                // Stops sampling at the first mismatching byte; the inner loop checks the same
                // flag so it exits too.
                if (isSameData == false)
                    break;
                bisSrc.read(arrSrc, 0, realCnt);
                bisDest.read(arrDest, 0, realCnt);
                bisSrc.skip(iSkip);
                bisDest.skip(iSkip);
                for (int it = 0; it < realCnt; it++) {
                    if (isSameData == false)
                        break;
                    isSameData = arrSrc[it] == arrDest[it];
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            isSameData = false;
        } finally {
            try {
                if (bisSrc != null)
                    bisSrc.close();
                if (bisDest != null)
                    bisDest.close();
                if (fisSrc != null)
                    fisSrc.close();
                if (fisDest != null)
                    fisDest.close();
            } catch (IOException e) {
                Log.secD("ClipboardServiceEx",
                    "ClipboardSaveFileAppService. close : " + e.getMessage());
                e.printStackTrace();
            }
        }

        return isSameData;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        mContext = this;

        ClipboardExManager clipboardExManager = (ClipboardExManager) getSystemService("clipboardEx");

        String convertPath;
        FileHelper mFileHelper = FileHelper.getInstance();
        String strCopyPath = intent.getStringExtra("copyPath");
        String strPastePath = intent.getStringExtra("pastePath");

        if (ClipboardDefine.INFO_DEBUG)
            Log.secI("ClipboardServiceEx", "ClipboardSaveFileAppService. Copy Path : "
                + strCopyPath);
        if (ClipboardDefine.INFO_DEBUG)
            Log.secI("ClipboardServiceEx", "ClipboardSaveFileAppService. Paste Path : "
                + strPastePath);
        boolean defaultTheme = true;
        // Missing extra falls back to true, i.e. the dark DeviceDefault theme.
        mDarkTheme = intent.getBooleanExtra("darkTheme", defaultTheme);
        Log.secI("ClipboardServiceEx", "defaultTheme :" + defaultTheme +", mDarkTheme :" + mDarkTheme);

        File copyFile = new File(strCopyPath);
        File pasteFile = new File(strPastePath);

        // If the source file is not found, the service stops without showing a toast.
        if (mFileHelper.checkFile(copyFile) == false) {
            Log.secW("ClipboardServiceEx", "ClipboardSaveFileAppService. No target file");
            this.stopSelf(startId);
        } else {
            // Plain string concatenation, so pastePath must already end with a separator, e.g.
            // "/dir/" + "a.jpg" gives "/dir/a.jpg".
            String savePath = strPastePath + copyFile.getName();
            if (ClipboardDefine.INFO_DEBUG)
                Log.secI("ClipboardServiceEx", "ClipboardSaveFileAppService. savePath : "
                    + savePath);

            // The directory is made before the existence check and the copy so the copy has a
            // parent to write into.
            mFileHelper.makeDir(pasteFile);

            /** If there is not same file name, save the copyfile		 */
            if (mFileHelper.checkFile(new File(savePath)) == false) {
                if (mFileHelper.fileCopy(copyFile, new File(savePath)) == true) {
                    Log.secI("ClipboardServiceEx",
                        "ClipboardSaveFileAppService. save finished with pastePath");
                    showToast(mContext.getResources().getString(
                        R.string.clipboard_save_gallery));

                    /** Scan file for Media */
                    Intent intent_mounted = null;
                    // Inside the container package a mount-style broadcast is sent for the paste
                    // directory under a container prefix; otherwise the standard scanner intent is
                    // sent for the single saved file.
                    if (getPackageName().contains("sec_container_1.")){
                        intent_mounted = new Intent("sec_container_1.android.intent.action.MEDIA_MOUNTED",
                                Uri.parse("file://mnt_1/" + strPastePath));
                    } else {
                        intent_mounted = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + strPastePath + copyFile.getName()));
                    }
                    if (mContext != null)
                        mContext.sendBroadcast(intent_mounted);
                } else {
                    Log.secW("ClipboardServiceEx",
                        "ClipboardSaveFileAppService. Failed to save file");
                }
            } else {    /** If there is same file name, do compare the same file with the copy file */
                // Only a name clash with sampled content that differs leads to a renamed copy;
                // matching samples are treated as the same file.
                if (CompareFile(strCopyPath, savePath) == false) {
                    // Worked example: source "/x/Camera/photo.v2.jpg" splits into photo, v2, jpg;
                    // after the first token countTokens is 2, so ".v2" is appended, then
                    // "-Camera", then ".jpg", giving pasteDir + "photo.v2-Camera.jpg". "photo.jpg"
                    // yields "photo-Camera.jpg" and "README" yields "README-Camera".
                    StringTokenizer st = new StringTokenizer(copyFile.getName(), ".");
                    convertPath = strPastePath + st.nextToken();
                    String parentName = copyFile.getParentFile().getName();
                    // Counted after the first token is taken; the loop appends all but the last
                    // remaining token so the last one stays as the extension after the
                    // parent-folder suffix.
                    int count = st.countTokens();
                    if (count > 1) {
                        for (int i = 1; i < count; i++) {
                            convertPath += ".";
                            convertPath += st.nextToken();
                        }
                    }
                    convertPath += "-" + parentName;
                    if (st.hasMoreTokens())
                        convertPath += "." + st.nextToken();
                    if (ClipboardDefine.INFO_DEBUG)
                        Log.secI("ClipboardServiceEx",
                            "ClipboardSaveFileAppService. convertPath = " + convertPath);

                    /** If a file with the converted name already exists => don't save */
                    if (mFileHelper.checkFile(new File(convertPath)) == true) {
                        Log.secW("ClipboardServiceEx",
                            "ClipboardSaveFileAppService. The same file already exists");
                        showToast(mContext.getResources().getString(
                            R.string.clipboard_already_exists));
                    } else {
                        /** File copy */
                        if (mFileHelper.fileCopy(copyFile, new File(convertPath)) == true) {
                            Log.secI("ClipboardServiceEx",
                                "ClipboardSaveFileAppService. save finished with convertPath");
                            showToast(mContext.getResources().getString(
                                R.string.clipboard_save_gallery));

                            /** Scan file for Media */
                            Intent intent_mounted = null;
                            // Same broadcast choice as for the direct save, but here the container
                            // URI and the scan URI both use the full converted file path.
                            if(getPackageName().contains("sec_container_1")){
                                intent_mounted = new Intent("sec_container_1.android.intent.action.MEDIA_MOUNTED",
                                        Uri.parse("file://mnt_1/" + convertPath));
                            }else{
                                intent_mounted = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.parse("file://" + convertPath));
                            }

                            if (mContext != null)
                                mContext.sendBroadcast(intent_mounted);
                        } else {
                            Log.secW("ClipboardServiceEx",
                                "ClipboardSaveFileAppService. Failed to save file");
                        }
                    }
                } else {
                    Log.secW("ClipboardServiceEx",
                        "ClipboardSaveFileAppService. The same file already exists");
                    showToast(mContext.getResources().getString(
                        R.string.clipboard_already_exists));
                }
            }

            // Stops this start request once the copy, rename or duplicate toast has been handled;
            // the missing-file branch stops itself earlier.
            this.stopSelf(startId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    /**
     * Show Toast Message
     * @param msg
     */
    private void showToast(String msg) {
        // mContext is assigned in onStart, so a toast can only be shown once a start request has
        // run.
        if (mContext != null) {
            // A single Toast is kept and updated with setText, so messages from successive starts
            // replace the shown text instead of queueing separate toasts.
            if (mToast == null) {
                if (mDarkTheme) {
                    Context ctx = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault);
                    mToast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
                } else {
                    Context ctx = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
                    mToast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
                }
            } else {
                mToast.setText(msg);
            }
            mToast.show();
        } else {
            Log.secW("ClipboardServiceEx", "ClipboardSaveFileAppService. mContext is null");
        }
    }
}
