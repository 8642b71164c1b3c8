/*
 * Downloads one remote file to the cache while a progress dialog is shown and a partial wake lock
 * is held. The download is then either copied into mDstFolder or opened. doInBackground calls
 * GladFileMgr.DownloadFileToCache up to five times, passing itself as the DownloadStatusCallBack.
 * Size callbacks are stored in fields and published, and onProgressUpdate turns them into a
 * percentage in the dialog. With no destination folder, a set mFileNode is handed to
 * FileOpenInManager.OpenInAction in the background, and onPostExecute also opens the cached file
 * with an ACTION_VIEW intent. Callers set the public fields before calling execute.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;

public class DownloadAsyncTask3 extends AsyncTask<String, Integer, DownloadResult>  implements DownloadStatusCallBack {

    private ProgressDialog progressBar;

    String flatFile = null;

    File saveFile = null;
    
    public String mDstFolder = null;
    public ApplicationInfo mAppInfo = null;
    public FileNode mFileNode = null;

    long currentSize = 0;
    long totalSize = 0;
    /**
     * Computes the percentage in long arithmetic: 512 of 2048 bytes gives 25. Values over 100,
     * which occur when the current size passes the total, are clamped to 100. A total of 0 skips
     * the update instead of dividing by zero.
     */
    public void reportProgress(long currentSize, long totalSize) {
        if (progressBar != null && totalSize != 0) {
            int percent = (int) ((currentSize * 100) / totalSize);
            if (percent > 100)
            {
                percent = 100;
            }
            progressBar.setMessage("Please wait (" + percent + "%)");
        }
    }
    
    /**
     * The size given here is passed to DownloadFileToCache and shown as the total until a status
     * callback replaces it.
     */
    public DownloadAsyncTask3(long size) { 
    	totalSize = size;
    }
    
    String file = null;
    @Override
    protected void onPreExecute() {
    	if (MainActivity.mThisActivity != null)
    	{
    		progressBar = ProgressDialog.show(MainActivity.mThisActivity,
                MainActivity.mThisActivity.getString(R.string.downloading),
                MainActivity.mThisActivity.getString(R.string.please_wait));
    	}
    }
    
    /**
     * Records both sizes in the fields that onProgressUpdate reads; publishProgress schedules that
     * update on the UI thread. A null argument would fail when it is unboxed.
     */
    public void OnDownLoadStatusChanged(Integer TotalSize,
			Integer CurrentSize)
    {
    	totalSize = TotalSize;
    	currentSize = CurrentSize;
    	
		publishProgress((int)currentSize);
    }
    
    @Override
    protected DownloadResult doInBackground(String... files) {
    	PowerManager.WakeLock wl = null;
        file = files[0];
        DownloadResult r = new DownloadResult();
        // Up to five attempts, stopping at the first success; r keeps the last attempt's result.
        int doubleCheck = 5;
        try {                       	
        	// A failure to get the wake lock is ignored and the download goes on without it. The
        	// finally block releases the lock only if it was created.
        	try {
        		PowerManager pm = (PowerManager) MainActivity.mThisActivity.getSystemService(Context.POWER_SERVICE);
        		wl = pm.newWakeLock(
        		PowerManager.PARTIAL_WAKE_LOCK,
        		"UploadDownload");
        		wl.acquire();
        	} catch (Exception e) {
        	}
            // The bare file name is used for the copy target and for MIME lookup:
            // "docs/report.pdf" gives "report.pdf", and a path with no slash is used whole.
            int pos = file.lastIndexOf('/');
            
            if (pos < 0)
                flatFile = file;
            else
                flatFile = file.substring(pos + 1);
            
            for (int i = 0; i < doubleCheck; i++)
            {
                r = GladFileMgr.DownloadFileToCache(file, totalSize, this, true);
                if (r.isSuccess())
                    break;
            }
            if (r.isSuccess() == false)
                return r;
            // After a successful download, the result's context holds the path of the cached file.
            String saveFilePath = r.getContext();
            if (mDstFolder != null)
            {
            	saveFile = new File(mDstFolder, flatFile);
            	// When copying to a folder, the copy's outcome replaces the download's success
            	// flag, so a failed copy is reported as a failure.
            	boolean fResult = FileOpenInManager.copyFile(saveFilePath , saveFile.getPath());
            	r.setSuccess(fResult);
            	return r;
            }
            
            saveFile = new File(saveFilePath);  
            if (mFileNode != null)
            {
            	// The third argument is true only when a target app was chosen through mAppInfo.
            	FileOpenInManager.OpenInAction(file, mFileNode, mAppInfo == null ? false : true);
            }
            
            return r;
        } catch (Exception e) {
        }
        finally{
        	if (wl != null)    			
				wl.release();
        }
        
        
        // Reached only after an exception; r is returned as it stood at that point, which may be a
        // successful download result.
        return r;

    }

    protected void onProgressUpdate(Integer... progress) {
    	// The published value is ignored; the fields set by the status callback drive the message.
    	reportProgress(currentSize, totalSize);
    }

    protected void openFileOld(final String fileName) {
    	Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(new File(fileName)),
                               MainActivity.GetMimeType(fileName));
        MainActivity.mThisActivity.startActivity(install); 
    }
    
    public void showAlert(Result r)
    {
    	if (r.getReason() != null)
            MainActivity.mThisActivity.showAlert(r.getReason());
    }
    
    public void showAlert(String msg)
    {
    	MainActivity.mThisActivity.showAlert(msg);
    }
    
    protected void openFile(File saveFile, final String fileName) {
    	
    	// The MIME type is resolved in three steps: MimeTypeMap by extension, then URLConnection's
    	// guess from the name, then MainActivity.GetMimeType on the bare file name.
    	String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(saveFile).toString());
    	String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    	
    	if (mimeType == null)
    	{
    		mimeType = URLConnection.guessContentTypeFromName(Uri.fromFile(saveFile).toString());
    		if (mimeType == null)
    		{
    			mimeType = MainActivity.GetMimeType(fileName);
    		}
    	}
    	
    	// With an app chosen, the intent is limited to that package and any failure is dropped
    	// silently. Without one, any viewer may take the intent, and only a missing viewer
    	// produces an alert.
    	if (mAppInfo != null)
    	{
    		try
        	{
        		MainActivity.mThisActivity.getPackageManager();
        		
        		Intent install = new Intent(Intent.ACTION_VIEW);
        		
        		install.setPackage(mAppInfo.packageName);            
                install.setDataAndType(Uri.fromFile(saveFile), mimeType);
                MainActivity.mThisActivity.startActivity(install); 
        	}
        	catch(Exception ex)
        	{
        		
        	}
        	
        	
    	}
    	else
    	{
    		try {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(saveFile), mimeType);
                MainActivity.mThisActivity.startActivity(install); 
            } catch (ActivityNotFoundException ex) {
            	showAlert("file downloaded, but no application to view it");
            }
    	}
    }
    
    @Override
    protected void onPostExecute(DownloadResult r) {
        try {
        	// The dialog is dismissed before the result is checked, so it also closes on failure.
        	if (progressBar != null && progressBar.isShowing())
            	progressBar.dismiss();
        	if (r.isSuccess() == false)
        	{
        		showAlert(r);
                return;
        	}

        	// A set destination folder means the file was only copied, so nothing is opened.
        	if (mDstFolder == null)
        	{
        		openFile(saveFile, flatFile);      
        	}           
        } catch (Exception e) {
        	
       	}
    }

}
