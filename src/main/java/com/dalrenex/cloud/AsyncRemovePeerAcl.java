/*
 * Removes one user's email from a share's access list through the storage client on a pool thread,
 * with a "Deleting..." dialog shown meanwhile. RemoveShareACL stores the email in mEmail before
 * starting the task and blocks in get() for the Result.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

public class AsyncRemovePeerAcl extends AsyncTask<String, Integer, Result> 
{
	public String mEmail;
	@Override
	protected void onPreExecute() 
	{
        dialog = new ProgressDialog(MainActivity.mThisActivity);
        dialog.setMessage("Deleting...");
        dialog.show();
	}
	@Override
	protected Result doInBackground(String... Containers)
	{
		Result r;
		try
		{
			// Any exception, including the one thrown when the client is null, becomes a Result
			// with success false.
			r = AsyncDir.getClient().JsonPeerRemoveShareACL(Containers[0], mEmail);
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
	public static Result RemoveShareACL(String ShareUid, String UserEmail)
	{
		try
		{
			AsyncRemovePeerAcl ad = new AsyncRemovePeerAcl();
			ad.mEmail = UserEmail;
			ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ShareUid);
			return ad.get();
		}
		catch(Exception e)
		{
			Log.i("GladProvider", "AsyncCheckEmailAccounts, Exception " + e.getMessage());
		}
		return null;
	}
}
