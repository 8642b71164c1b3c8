/*
 * Creates a directory on the storage service on a pool thread. CreateDir blocks in get() and
 * returns the Result, or null if the task itself could not run or be waited on.
 */
package com.dalrenex.cloud;

import android.os.AsyncTask;
import android.util.Log;

public class AsyncMD extends AsyncTask<String, Integer, Result> 
{
	@Override
	protected Result doInBackground(String... Containers)
	{
		Result r;
		try
		{
			r = AsyncDir.getClient().CreateDir(Containers[0]);
		}
		catch(Exception e)
		{
			r = new Result();
			r.setSuccess(false);
		}
		return r;
	}
	public static Result CreateDir(String Container)
	{
		try
		{
			AsyncMD ad = new AsyncMD();
	        ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Container);
			return ad.get();
		}
		catch(Exception e)
		{
			Log.i("GladProvider", "MD, Exception " + e.getMessage());
		}
		return null;
	}
}
