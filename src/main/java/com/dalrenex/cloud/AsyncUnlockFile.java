/*
 * Releases a distributed lock on one path through the storage client on a pool thread, with a
 * progress dialog shown from onPreExecute until onPostExecute. UnlockFile blocks in get() for the
 * Result.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

public class AsyncUnlockFile extends AsyncTask<String, Integer, Result> 
{
	@Override
	protected void onPreExecute() 
	{
        dialog = new ProgressDialog(MainActivity.mThisActivity);
        dialog.setMessage("Locking...");
        dialog.show();
	}
	@Override
	protected Result doInBackground(String... params)
	{
		Result r;
		try
		{
			// A missing client or any exception yields a Result with success false instead of an
			// exception.
			r = AsyncDir.getClient().JsonDistributedUnLockFileEx(params[0]);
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
	public static Result UnlockFile(String Path)
	{
		try
		{
			AsyncUnlockFile ad = new AsyncUnlockFile();
	        ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Path);
			return ad.get();
		}
		catch(Exception e)
		{
			Log.i("GladProvider", "AsyncUnlockFile, Exception " + e.getMessage());
		}
		return null;
	}
}
