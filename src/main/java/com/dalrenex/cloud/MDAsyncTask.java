/*
 * Makes one folder off the UI thread and reports on it; an exception from the call becomes a
 * failed Result carrying its message, so both cases reach the same alert.
 */
package com.dalrenex.cloud;

import android.os.AsyncTask;

import com.dalrenex.client.WcfClientLibStorage;

/**
 * Creates the folder params[0] with JsonMkDir, then reloads the folder page, or shows why it failed.
 */
public class MDAsyncTask extends AsyncTask<String, Integer, Result>
{
	WcfClientLibStorage mclient;

	public MDAsyncTask(WcfClientLibStorage client)
	{
		mclient = client;
	}

	@Override
	protected Result doInBackground(String... params)
	{
		try
		{
			return mclient.JsonMkDir(params[0]);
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
		// Errors in the UI step, such as no activity being shown, are caught and dropped.
		try
		{
			if (r != null && r.isSuccess())
				MainActivity.mThisActivity.refreshCurrentFragment();
			else
				MainActivity.mThisActivity.showAlert("Failed to create folder:" + (r == null ? "" : r.getReason()));
		}
		catch (Exception e)
		{
		}
	}
}
