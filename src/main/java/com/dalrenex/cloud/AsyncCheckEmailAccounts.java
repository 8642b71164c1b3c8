/*
 * Checks a set of email accounts against a path through the storage client on a pool thread, with
 * a "Checking..." dialog shown meanwhile. CheckEmails stores the emails in mEmails before starting
 * the task and then blocks in get() until the check returns.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

public class AsyncCheckEmailAccounts extends AsyncTask<String, Integer, Result> 
{
	public String mEmails;
	@Override
	protected void onPreExecute() 
	{
        dialog = new ProgressDialog(MainActivity.mThisActivity);
        dialog.setMessage("Checking...");
        dialog.show();
	}
	@Override
	protected Result doInBackground(String... Containers)
	{
		Result r;
		try
		{
			// When getClient finds no saved token or endpoint it returns null, so this call
			// throws. Like any other failure, that yields a Result with success false instead of
			// an exception.
			r = AsyncDir.getClient().JsonCheckEmailAccounts(Containers[0], mEmails);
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
	public static Result CheckEmails(String Path, String Emails)
	{
		try
		{
			AsyncCheckEmailAccounts ad = new AsyncCheckEmailAccounts();
			ad.mEmails = Emails;
			ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Path);
			return ad.get();
		}
		catch(Exception e)
		{
			Log.i("GladProvider", "AsyncCheckEmailAccounts, Exception " + e.getMessage());
		}
		return null;
	}
}
