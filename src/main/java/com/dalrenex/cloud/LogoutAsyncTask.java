package com.dalrenex.cloud;

import android.os.AsyncTask;

import com.dalrenex.client.WcfClientLibStorage;

/**
 * Ends the server session of the given client off the UI thread; nothing waits for the result.
 */
public class LogoutAsyncTask extends AsyncTask<WcfClientLibStorage, Integer, Result>
{
	@Override
	protected Result doInBackground(WcfClientLibStorage... clients)
	{
		try
		{
			return clients[0].JsonLogout();
		}
		catch (Exception e)
		{
			Result r = new Result();
			r.setSuccess(false);
			return r;
		}
	}
}
