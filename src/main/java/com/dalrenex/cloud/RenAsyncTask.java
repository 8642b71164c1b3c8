package com.dalrenex.cloud;

import android.os.AsyncTask;

import com.dalrenex.client.WcfClientLibStorage;

/**
 * Renames params[0] to the name params[1] with JsonRename; MainActivity.onFileRenamed reports a
 * failure or reloads the parent folder.
 */
public class RenAsyncTask extends AsyncTask<String, Integer, Result>
{
	WcfClientLibStorage mclient;
	String mPath;

	public RenAsyncTask(WcfClientLibStorage client)
	{
		mclient = client;
	}

	@Override
	protected Result doInBackground(String... params)
	{
		mPath = params[0];
		try
		{
			return mclient.JsonRename(mPath, params[1]);
		}
		catch (Exception e)
		{
			Result r = new Result();
			r.setSuccess(false);
			r.setReason(e.getMessage());
			return r;
		}
	}

	protected void onPostExecute(Result r)
	{
		MainActivity.mThisActivity.onFileRenamed(r, mPath);
	}
}
