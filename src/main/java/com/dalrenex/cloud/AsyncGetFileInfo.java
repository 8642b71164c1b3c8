/*
 * Fetches basic info for one file through the storage client on a pool thread; GetFileInfo blocks
 * in get() for the BasicFileInfo.
 */
package com.dalrenex.cloud;

import android.os.AsyncTask;
import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

public class AsyncGetFileInfo extends AsyncTask<String, Integer, BasicFileInfo> 
{
	public BasicFileInfo mFileInfo = null;
	@Override
	protected void onPreExecute() 
	{
	}
	@Override
	protected BasicFileInfo doInBackground(String... File)
	{
		WcfClientLibStorage clientlib = AsyncDir.getClient();
		
        // Without saved credentials getClient returns null. The task then reports failure through
        // a BasicFileInfo with success false instead of throwing.
        if(clientlib == null)
        {
        	Log.i("GladProvider", "no client");
        	BasicFileInfo info = new BasicFileInfo();
        	info.setSuccess(false);
        	return info;
        }
		return  clientlib.JsonGetBasicFileInfo(File[0]); 
	}
    @Override
    protected void onPostExecute(BasicFileInfo result) 
    {
    	mFileInfo = result;
    }
    
	public static BasicFileInfo GetFileInfo(String File)
	{
		AsyncGetFileInfo ainfo = new AsyncGetFileInfo();
		try
		{
		    ainfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, File);
		    return ainfo.get();
		}
		catch(Exception e)
		{
			
		}
		// Reached only when get() throws. It returns the field that onPostExecute fills, which
		// stays null until that callback has run.
		return ainfo.mFileInfo;
	}
}
