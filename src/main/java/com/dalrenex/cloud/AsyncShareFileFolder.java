/*
 * Shares a file or folder with a list of email accounts through the storage client on a pool
 * thread, under a "Sharing..." dialog. The static JsonShareFileFolder copies each of its fourteen
 * options into a field, starts the task with the path and blocks in get(). doInBackground then
 * passes the fields on unchanged and in the same order.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

public class AsyncShareFileFolder extends AsyncTask<String, Integer, Result> 
{
	/**
	 * These options for the share request must be set before execute, because doInBackground reads
	 * them on the pool thread.
	 */
	public String mEmails;
	public boolean mIsFolder;
	public String mFileSize;
	public String mNotes;
	public boolean mCreateUser;
	public int mDays;
	public boolean mAllowUpdate;
	public boolean mViewOnly;
	public boolean mPwdProtected;
	public String mPwd;
	public boolean mDownloadEmail;
	public boolean mUploadEmail;
	public boolean mChangeEmail;
	public boolean mDisablePreview;
	
	@Override
	protected void onPreExecute() 
	{
        dialog = new ProgressDialog(MainActivity.mThisActivity);
        dialog.setMessage("Sharing...");
        dialog.show();
	}
	@Override
	protected Result doInBackground(String... Containers)
	{
		Result r;
		try
		{
			// The argument order must match the client method's parameter list. Swapping two
			// booleans still compiles but sends the wrong options.
			r = AsyncDir.getClient().JsonShareFileFolder(Containers[0], mEmails, mIsFolder, mFileSize, mNotes, 
					mCreateUser, mDays, mAllowUpdate, mViewOnly, mPwdProtected, mPwd, 
					mDownloadEmail, mUploadEmail, mChangeEmail, mDisablePreview);
		}
		catch(Exception e)
		{
			r = new Result();
			r.setSuccess(false);
		}
		return r;
	}
    @Override
    protected void onPostExecute(Result s) 
    {
        if (dialog.isShowing()) 
        	dialog.dismiss();
    }
	ProgressDialog dialog;
	public static Result JsonShareFileFolder(String Path, String EmailAccts, boolean isFolder, String fileSize, 
			String Notes, boolean CreateUser, int days, boolean allowUpdate, boolean viewOnly, boolean pwdProtected, String Pwd,
			boolean downloadEmail, boolean uploadEmail, boolean changeEmail, boolean disablePreview)
	{
		try
		{
			AsyncShareFileFolder ad = new AsyncShareFileFolder();
			ad.mEmails = EmailAccts;
			ad.mIsFolder = isFolder;
			ad.mFileSize = fileSize;
			ad.mNotes = Notes;
			ad.mCreateUser = CreateUser;
			ad.mDays = days;
			ad.mAllowUpdate = allowUpdate;
			ad.mViewOnly = viewOnly;
			ad.mPwdProtected = pwdProtected;
			ad.mPwd = Pwd;
			ad.mDownloadEmail = downloadEmail;
			ad.mUploadEmail = uploadEmail;
			ad.mChangeEmail = changeEmail;
			ad.mDisablePreview = disablePreview;
			ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Path);
			// A null return means the task could not run or get() failed. A failure on the server
			// side arrives as a Result instead.
			return ad.get();
		}
		catch(Exception e)
		{
			Log.i("GladProvider", "AsyncCheckEmailAccounts, Exception " + e.getMessage());
		}
		return null;
	}
}
