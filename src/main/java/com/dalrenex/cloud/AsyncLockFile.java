/*
 * Asks the storage client for a distributed lock on one path on a pool thread and returns the
 * Result synchronously; no progress dialog is shown while it runs.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

public class AsyncLockFile extends AsyncTask<String, Integer, Result> 
{
	@Override
	protected void onPreExecute() 
	{
	}
	@Override
	protected Result doInBackground(String... params)
	{
		Result r;
		try
		{
			// A null client from getClient, or any exception from the call, yields a Result with
			// success false.
			r = AsyncDir.getClient().JsonDistributedLockFileEx(params[0], false);
			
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
    }
	ProgressDialog dialog;
	public static Result LockFile(String Path)
	{
		try
		{
			AsyncLockFile ad = new AsyncLockFile();
	        ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Path);
			return ad.get();
		}
		catch(Exception e)
		{
			Log.i("GladProvider", "AsyncLockFile, Exception " + e.getMessage());
		}
		return null;
	}
}
