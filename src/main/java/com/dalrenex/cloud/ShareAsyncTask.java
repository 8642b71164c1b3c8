package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dalrenex.client.WcfClientLibStorage;

/**
 * Shares mPath with the e-mail params[0]: PeerAddShare makes (or finds) the share, then
 * PeerAddShareAcl grants the user read access, plus write and delete with full control, for
 * mMinutes. The share itself does not expire; each user's access does.
 */
public class ShareAsyncTask extends AsyncTask<String, Integer, Result>
{
	WcfClientLibStorage mclient;
	String mPath;
	long mSize;
	boolean mFullControl;
	long mMinutes;
	boolean mIsFolder;
	String mEmail;
	ProgressDialog dialog;

	public ShareAsyncTask(WcfClientLibStorage client, String path, long size, boolean fullControl, long minutes, boolean isFolder)
	{
		mclient = client;
		mPath = path;
		mSize = size;
		mFullControl = fullControl;
		mMinutes = minutes;
		mIsFolder = isFolder;
	}

	@Override
	protected void onPreExecute()
	{
		dialog = new ProgressDialog(MainActivity.mThisActivity);
		dialog.setMessage("Sharing...");
		dialog.show();
	}

	@Override
	protected Result doInBackground(String... params)
	{
		mEmail = params[0];
		try
		{
			// The share is named after the last path segment: "docs/a.pdf" gives "a.pdf".
			String name = mPath.substring(mPath.lastIndexOf('/') + 1);
			GuidResult g = mclient.PeerAddShare(name, mPath, mIsFolder, "", "", false, 0, mSize);
			if (g == null || !g.isSuccess())
				return g;
			return mclient.PeerAddShareAcl(mEmail, g.getGuid(), true, mFullControl, mFullControl, "", mMinutes);
		}
		catch (Exception e)
		{
			Result r = new Result();
			r.setSuccess(false);
			r.setReason(e.getMessage());
			return r;
		}
	}

	@Override
	protected void onPostExecute(Result r)
	{
		try
		{
			if (dialog.isShowing())
				dialog.dismiss();
			if (r != null && r.isSuccess())
				MainActivity.mThisActivity.showAlert("Shared with " + mEmail);
			else
				MainActivity.mThisActivity.showAlert("Failed to share:" + (r == null ? "" : r.getReason()));
		}
		catch (Exception e)
		{
		}
	}
}
