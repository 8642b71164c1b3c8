/*
 * Runs one delete off the UI thread and reports back on it; the size given at construction is only
 * carried through to OnFileDeleted.
 */
package com.dalrenex.cloud;

import android.os.AsyncTask;

import com.dalrenex.client.WcfClientLibStorage;

/**
 * Deletes params[0] with JsonDeleteFile; on success MainActivity.OnFileDeleted goes back to the
 * parent folder, otherwise the reason is shown.
 */
public class DeleteAsyncTask extends AsyncTask<String, Integer, Result>
{
	WcfClientLibStorage mclient;
	long mSize;
	String mPath;

	public DeleteAsyncTask(WcfClientLibStorage client, long size)
	{
		mclient = client;
		mSize = size;
	}

	@Override
	protected Result doInBackground(String... params)
	{
		// Kept in a field because onPostExecute needs the path; AsyncTask makes this write visible
		// to the UI-thread callback.
		mPath = params[0];
		try
		{
			return mclient.JsonDeleteFile(mPath);
		}
		catch (Exception e)
		{
			// An exception becomes a failed Result with its message as the reason, so both cases
			// reach the same alert.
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
				MainActivity.mThisActivity.OnFileDeleted(mPath, mSize);
			else
				MainActivity.mThisActivity.showAlert("Failed to delete:" + (r == null ? "" : r.getReason()));
		}
		catch (Exception e)
		{
		}
	}
}
