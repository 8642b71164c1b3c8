/*
 * Downloads a document into the local cache on a pool thread and returns the cache file path,
 * blocking the caller in get() until the download ends.
 */
package com.dalrenex.cloud;

import android.os.AsyncTask;
import android.util.Log;

public class AsyncDownloadFile extends AsyncTask<String, Integer, String> 
{
	@Override
	protected String doInBackground(String... Containers)
	{
		DownloadResult r = null;
		String DocId = Containers[0];
		String cacheFile = null;
		try
		{
			r = GladFileMgr.DownloadFileToCache(DocId, 0, null, true);
			// A null or unsuccessful DownloadResult, or a thrown exception, leaves cacheFile null,
			// so callers see null for every kind of failure.
			if(r != null && r.isSuccess())
			{
				cacheFile = r.getContext();
			}
		}
		catch(Exception e)
		{
			Log.w("GladProvider", "openDocument:" + DocId + "," + e.getMessage());	
		}
		return cacheFile;
	}
	public static String DownloadFile(String Uri)
	{
		try
		{
			AsyncDownloadFile ad = new AsyncDownloadFile();
	        ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Uri);
			return ad.get();
		}
		catch(Exception e)
		{
			Log.w("GladProvider", "openDocument:" + Uri + "," + e.getMessage());	
		}
		return null;
	}
}
