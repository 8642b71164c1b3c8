/*
 * Lists a container's directory through GladFileMgr on a pool thread, and also builds the storage
 * client that the other Async tasks use. Dir and SyncedDir differ only in the mSynced flag passed
 * to the listing. Both block in get() and return null if the task cannot be run or waited on.
 */
package com.dalrenex.cloud;

import android.os.AsyncTask;
import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

public class AsyncDir extends AsyncTask<String, Integer, DirResult> 
{
	public boolean mSynced = false;
	@Override
	protected DirResult doInBackground(String... Containers)
	{
		DirResult r;
		try
		{
			r = GladFileMgr.GFMListDir(Containers[0], mSynced);
		}
		catch(Exception e)
		{
			r = new DirResult();
			r.setSuccess(false);
		}
		return r;
	}
	/**
	 * Reads the token and endpoint from GladSettings on every call and closes the settings before
	 * building the client. If either setting is missing it returns null, which the callers' try
	 * blocks turn into failed results.
	 */
	public static WcfClientLibStorage getClient()
	{
		String token, Uri;
		WcfClientLibStorage client = null;
		GladSettings gs = new GladSettings();
		token = gs.GetSetting("ltoken");
		Uri = gs.GetSetting("lendpoint");
		gs.Close();
		if(token != null && Uri != null)
		{
			client = new WcfClientLibStorage(null, token, null);
			client.updateUserEndPoint(Uri);
		}
		return client;
	}
	public static DirResult Dir(String Container)
	{
		try
		{
			AsyncDir ad = new AsyncDir();
	        ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Container);
			return ad.get();
		}
		catch(Exception e)
		{
			Log.i("GladProvider", "Dir, Exception " + e.getMessage());
		}
		return null;
	}
	public static DirResult SyncedDir(String Container)
	{
		try
		{
			AsyncDir ad = new AsyncDir();
			ad.mSynced = true;
	        ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Container);
			return ad.get();
		}
		catch(Exception e)
		{
			Log.i("GladProvider", "Dir, Exception " + e.getMessage());
		}
		return null;
	}
}
