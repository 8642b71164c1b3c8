/*
 * Runs a batch upload off the UI thread: onPreExecute opens a horizontal progress dialog,
 * doInBackground sends each item through Upload and reports failures as toasts via runOnUiThread,
 * and onPostExecute closes the dialog and reloads the page. Progress travels through
 * publishProgress as a pair of item index and percent, which onProgressUpdate turns into the
 * dialog text and bar. A failed item does not stop the rest of the batch.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibBase;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Uploads the items of params[0] one after another with the same PUT as FileUploadTask, showing
 * "n/total" and the current file's progress. mActivity, mUrl and mToken must be set before
 * execute().
 */
public class FileMultiUploadTask extends AsyncTask<ArrayList<UploadItem>, Integer, Void> {
	public MainActivity mActivity;
	public String mUrl;
	public String mToken;
	private ProgressDialog dialog;
	/**
	 * Set in doInBackground before the first publishProgress, so onProgressUpdate can show the
	 * total.
	 */
	private int mCount;

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(this.mActivity);
		dialog.setMessage("Uploading...");
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setProgress(0);
		dialog.show();
	}

	@Override
	protected Void doInBackground(ArrayList<UploadItem>... params) {
		ArrayList<UploadItem> items = params[0];
		mCount = items.size();
		// A partial wake lock keeps the CPU running with the screen off for the whole batch; if it
		// cannot be taken, the uploads still go ahead.
		PowerManager.WakeLock wl = null;
		try {
			PowerManager pm = (PowerManager)mActivity.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadDownload");
			wl.acquire();
		} catch (Exception ex) {
		}
		// The same stored host id that FileUploadTask sends.
		String hostId = WcfClientLibStorage.GetLocalHostId();
		for (int i = 0; i < mCount; i++) {
			UploadItem item = items.get(i);
			try {
				int code = Upload(item, hostId, i);
				// As in FileUploadTask, codes from 300 through 400 are not reported.
				if (code > 400)
					ShowFailure(item, "" + code);
			} catch (Exception ex) {
				ShowFailure(item, ex.getMessage());
			}
		}
		// Released after the last item, whether or not each one succeeded.
		if (wl != null)
			wl.release();
		return null;
	}

	/** Sends one file in 1024-byte chunks and returns the response code. */
	private int Upload(UploadItem item, String hostId, int i) throws IOException {
		File file = new File(item.LocalFilePath);
		long len = file.length();
		FileInputStream in = new FileInputStream(file);
		HttpURLConnection c = WcfClientLibBase.getHttpConnection(new URL(mUrl));
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.addRequestProperty("x-glad-token", mToken);
		c.addRequestProperty("x-glad-altpath", URLEncoder.encode(item.CloudFilePath, "UTF-8"));
		c.addRequestProperty("x-glad-hostid", hostId);
		c.setFixedLengthStreamingMode((int) len);
		OutputStream out = c.getOutputStream();
		byte[] bytes = new byte[1024];
		long index = 0;
		try {
			while (index < len) {
				// Reads at most what is left of the announced length, so no more than len bytes
				// are written; a 2500-byte file with full reads goes as 1024, 1024 and 452.
				int n = in.read(bytes, 0, (int) Math.min(bytes.length, len - index));
				out.write(bytes, 0, n);
				index += n;
				// Held at 99 until the server answers: index 1024 of len 2048 gives 49. An empty
				// file skips the loop, so len is never a zero divisor here.
				publishProgress(i, (int) (index * 99 / len));
			}
		} finally {
			in.close();
			out.close();
		}
		// getResponseCode waits for the server's reply; only a code below 300 moves the bar to
		// 100.
		int code = c.getResponseCode();
		if (code < 300)
			publishProgress(i, 100);
		return code;
	}

	private void ShowFailure(UploadItem item, final String why) {
		// The toast shows only the part after the last '/', or the whole path when it has none.
		final String name = item.LocalFilePath.substring(item.LocalFilePath.lastIndexOf('/') + 1);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Toast.makeText(mActivity, "Failed to upload " + name + ", Response:" + why, Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {
				}
			}
		});
	}

	/** update[0] is the item's position, update[1] its progress. */
	@Override
	protected void onProgressUpdate(Integer... update) {
		// update[0] is zero-based, so the first item reads 1/total.
		dialog.setMessage("Uploading " + (update[0] + 1) + "/" + mCount + "...");
		dialog.setProgress(update[1]);
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			dialog.dismiss();
			// Reloads the page to show the new files, then calls OnFinishUploadIntent when
			// mUploadAction is set.
			mActivity.refreshCurrentFragment();
			if (MainActivity.mThisActivity.mUploadAction)
				MainActivity.mThisActivity.OnFinishUploadIntent();
		} catch (Exception ex) {
		}
	}
}
