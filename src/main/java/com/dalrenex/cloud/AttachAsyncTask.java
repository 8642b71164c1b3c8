/*
 * Attaches a local folder through the storage client on a background thread, retries failed
 * attempts, and records a success in settings. The string parameters are name, path and local id,
 * in that order. doInBackground keeps them in fields so onPostExecute can save the same name and
 * path. With hasUI set, a progress dialog and failure message box appear over
 * MainActivity.mThisActivity.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

//This way it can support calls not from UI 
public class AttachAsyncTask extends AsyncTask<String, Integer, com.dalrenex.cloud.Result>
{
	String mName;
	String mPathLocation;
	String mLocalId;
	boolean mHasUI = false;
	WcfClientLibStorage mclient;
	private ProgressDialog progressBar;
	/**
	 * When hasUI is false, onPreExecute never creates progressBar, and onPostExecute checks mHasUI
	 * before touching it.
	 */
	public AttachAsyncTask(WcfClientLibStorage client, boolean hasUI)
	{
		mclient = client;
		mHasUI = hasUI;
	}
	protected void onPreExecute()
	{
		//show progress bar
		if (mHasUI)
		{
			progressBar = ProgressDialog.show(MainActivity.mThisActivity, "Working", "Please wait ...");
			progressBar.setIndeterminate(true);
		}
	}
	@Override
    protected com.dalrenex.cloud.Result doInBackground(String... params)
	{	
		Result r = new Result();		
		mName = params[0];
		mPathLocation = params[1];
		mLocalId = params[2];
		try
		{
			r = mclient.AttachLocalFolder(mName, mPathLocation, mLocalId);
		}
		catch (Exception e)
		{
			try
			{
				Log.i("createdir", "Exception " + e.getMessage());
			}
			catch (Exception ee)
			{
				
			}
		}
		
		try
		{
			// The first attempt is followed by up to five retries with growing waits of (6 -
			// retryCount) * 500 ms: 1000, 1500, 2000, 2500 and then 3000 ms, about 10 seconds in
			// all.
			int retryCount = 5;
			while (!r.isSuccess())
			{
				if (retryCount <=0)
					break;
				retryCount = retryCount - 1;
				Thread.sleep((6 - retryCount) * 500);
				try
				{
				    r = mclient.AttachLocalFolder(mName, mPathLocation, mLocalId);
				}
				catch (Exception e)
				{
					Log.i("createdirs", "Exception " + e.getMessage());
				}
			}
			return r;
		}
		catch (Exception e)
		{
			
		}
		// This is reached only when the retry block throws, for example if the sleep is
		// interrupted, and the task then reports a plain failure.
		r = new Result();
		r.setSuccess(false);
		return r;		
       
    }
	protected void onPostExecute(Result r) 
	{
		try
		{
			if (mHasUI && progressBar.isShowing())
			{
				progressBar.dismiss();
			}
		}
		catch (Exception e)
		{
			
		}
		
		//consider in background
		try
		{
			// Each attached folder is stored as "name,path" and joined to earlier entries with
			// ";", for example "Docs,/sdcard/Docs;Pics,/sdcard/Pics".
			if (r != null && r.isSuccess() == true)
			{
				GladSettings gs = new GladSettings();
				String fs = gs.GetSetting("LocalFolders");
				if (fs == null)
				{
					gs.SetSettings("LocalFolders", mName + "," + mPathLocation);
				}
				else
				{
					gs.SetSettings("LocalFolders", fs + ";" + mName + "," + mPathLocation);
				}
				gs.Close();
				//Refresh the page
				if (mHasUI)
					MainActivity.mThisActivity.RestoreUI();
				
				MainActivity.mThisActivity.NotifyServiceAttachedFolderChanged();
			}
			else
			{
				if (mHasUI)
				{
					if (r != null && r.getReason() != null)
						MainActivity.mThisActivity.msbox("Attach", "Failed:" + r.getReason());
					else
						MainActivity.mThisActivity.msbox("Attach", "Failed");
				}
				else
				{
					// Without a UI, a failed attach deletes the external-storage folder named by
					// ProductName, or Sample Drive if that is unset; File.delete removes only an
					// empty directory.
					GladSettings gs = new GladSettings();
					try
					{
						String prod = gs.GetSetting("ProductName");
						if (prod == null)
							prod = "Sample Drive";
						String Folder = Environment.getExternalStorageDirectory() + "/" + prod;
						java.io.File  f = new java.io.File(Folder);
						f.delete();
					}
					catch (Exception e)
					{
						
					}
					
					gs.Close();
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}
}
