/*
 * Uploads one local file to the server with an HTTP PUT in the background while a horizontal
 * progress dialog tracks the bytes sent. The caller sets mActivity, mUrl, mToken and mAltPath,
 * then runs execute with the local file path. onPreExecute builds the dialog that onProgressUpdate
 * and onPostExecute later use. doInBackground holds a partial wake lock and streams the file in 1
 * KB chunks. It reports success as a notification and an error response or most exceptions as a
 * toast, and when the task ends the dialog closes and the activity's current fragment is
 * refreshed.
 */
package com.dalrenex.cloud;

import android.app.Notification;
import android.app.NotificationManager;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class FileUploadTask extends AsyncTask<String, Integer, Void> {
	/**
	 * Activity that owns the dialog and whose current fragment is refreshed when the upload ends;
	 * it must be set before execute, because onPreExecute builds the dialog on it.
	 */
	public MainActivity mActivity;
	public String mUrl;
	public String mToken;
	/**
	 * Cloud-side path of the upload; it is sent URL-encoded in the x-glad-altpath header and
	 * shown, cut to its last segment, in the success notification.
	 */
	public String mAltPath;
	private ProgressDialog dialog;

	@Override
	protected void onPreExecute() {
		dialog =new ProgressDialog(this.mActivity);
		dialog.setMessage("Uploading...");
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setProgress(0);
		dialog.show();        
	}
	

	/**
	 * Shows a notification whose text is the part of Message after its last '/', so "docs/a.txt"
	 * gives "a.txt". Every call uses the id R.string.app_name, so a new notification replaces the
	 * previous one, and FLAG_AUTO_CANCEL clears it when tapped.
	 */
	private void SetEvent(String Title, String Message) {
		int index = Message.lastIndexOf('/');
		String s = Message;
		if (index != -1) {
			s = Message.substring(index + 1);
		}

		// Build notification
		NotificationManager nm= (NotificationManager)DropFolderService.mainSvc.getSystemService(Context.NOTIFICATION_SERVICE);		
		Notification n = new Notification(R.drawable.ic_launcher, Title, System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
				
		n.setLatestEventInfo(DropFolderService.mainSvc, Title, s, null);
		nm.notify(R.string.app_name, n); 
	}

	@Override
	protected Void doInBackground(String... params) {

		PowerManager.WakeLock wl = null;
		FileInputStream fileInputStream = null;

		try {
			// A failure to get the wake lock is ignored and the upload goes ahead without it.
			try {
				PowerManager pm = (PowerManager)MainActivity.mThisActivity.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadDownload");
				wl.acquire();

			} catch (Exception ex) {

			}

			// params[0] is the local file path. Its length, read once here, fixes the request's
			// Content-Length, so the loop below sends exactly that many bytes or throws.
			File file = new File(params[0]);
			long len = file.length();
			fileInputStream = new FileInputStream(file);
			int bufferLength = 1024;      
			byte[] bytes = new byte[bufferLength];

			long index = 0;

			URL url = new URL(mUrl);
			HttpURLConnection c = WcfClientLibBase.getHttpConnection(url);
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			c.addRequestProperty("x-glad-token", mToken);
			c.addRequestProperty("x-glad-altpath", URLEncoder.encode(mAltPath, "UTF-8"));
			c.addRequestProperty("x-glad-hostid", WcfClientLibStorage.GetLocalHostId());
			c.setFixedLengthStreamingMode((int) len);
			OutputStream outputStream = c.getOutputStream();

			while (index < len) {

				// The last chunk is shortened to what remains. For example, a 2500-byte file is
				// sent as 1024, 1024 and 452 bytes. Only the bytes a read returns are sent; a file
				// that ends early fails the upload.
				long readSize = len - index;
				if (readSize > bufferLength) readSize = bufferLength;
				readSize = fileInputStream.read(bytes, 0, (int)readSize);
				if (readSize < 0)
					throw new IOException("file shorter than " + len + " bytes");

				outputStream.write(bytes, 0, (int)readSize);
				outputStream.flush();

				index += readSize;

				// Progress is scaled to 0..99 so that 100 is reported only after a successful
				// response; for a 2500-byte file the steps are 40, 81 and 99. An empty file skips
				// the loop and publishes nothing here.
				float floatIndex = index;
				float floatLen = len;
				int p = (int)(floatIndex / floatLen * 99);
				publishProgress(p);
			}

			outputStream.close(); 
			outputStream.flush(); 

			final int code = c.getResponseCode();
			// Codes from 300 through 399 produce neither a notification nor a toast.
			if (code < 300) {				
				SetEvent("File Synced Up", mAltPath);
				publishProgress(100);
			} else if (code >= 400) {
				MainActivity.mThisActivity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							Toast toast = Toast.makeText(MainActivity.mThisActivity, "Failed to upload, Response:" + code, Toast.LENGTH_SHORT);
							toast.show();
						} catch (Exception ex) {
							
						}
					}
				});
			}
			return null;
		} catch (MalformedURLException mex) {
			mex.printStackTrace();
		} catch (final IOException ioe){
			MainActivity.mThisActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Toast toast = Toast.makeText(MainActivity.mThisActivity, "Failed to upload, Response:" + ioe.getMessage(), Toast.LENGTH_SHORT);
						toast.show();
					} catch (Exception ex) {
						
					}
				}
			});


		} catch (final Exception ex) {
			MainActivity.mThisActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Toast toast = Toast.makeText(MainActivity.mThisActivity, "Failed to upload, Response:" + ex.getMessage(), Toast.LENGTH_SHORT);
						toast.show();
					} catch (Exception ex) {
						
					}
				}
			});

		} finally {
			if (wl != null)
				wl.release();
			try { if (fileInputStream != null) fileInputStream.close(); } catch (IOException e) { }
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... update) {		
		dialog.setProgress(update[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		// Both branches refresh the current fragment; when mUploadAction is set,
		// OnFinishUploadIntent is called after it. Any exception, including one from dismiss,
		// silently skips the rest.
		try {
			dialog.dismiss();
			if (!MainActivity.mThisActivity.mUploadAction)
				mActivity.refreshCurrentFragment();
			else {
				mActivity.refreshCurrentFragment();
				MainActivity.mThisActivity.OnFinishUploadIntent();
			}
		} catch (Exception ex) {	
		}
	}
}
