/*
 * Uploads a local file to the storage service with an HTTP PUT on a pool thread, then tells the
 * user the outcome and updates the file's cache flags. UploadFile reads the saved token and
 * endpoint, turns the endpoint into the upload URL and starts the task without waiting, so the
 * caller gets no result. The outcome shows only as a toast, a notification or a log line. The task
 * needs mToken, mUrl and mAltPath set before it runs.
 */
package com.dalrenex.cloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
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

public class AsyncUpload extends AsyncTask<String, Integer, Void> 
{
	public String mToken;
	public String mUrl;
	public String mAltPath;
	@Override
	protected void onPreExecute() 
	{
	}
	/**
	 * Posts an auto-cancelling notification whose text is the last path segment of Message, so
	 * "docs/a.txt" shows "a.txt". Every call uses the same id, so each one replaces the previous
	 * notification.
	 */
	private void SetEvent(String Title, String Message)
	{
		int index = Message.lastIndexOf('/');
		String fname;
		if(index == -1)
			fname = Message;
		else
			fname = Message.substring(index+1);
		NotificationManager nm = (NotificationManager)DropFolderService.mainSvc.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n;
		n = new Notification(R.drawable.ic_launcher, Title, System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.setLatestEventInfo(DropFolderService.mainSvc, Title, fname, null); 
		nm.notify(R.string.app_name, n);
	}
	@Override
	protected Void doInBackground(String... params)
	{
		URL url = null;
		FileInputStream fileInputStream = null;
		try 
		{
			File file = new File(params[0]);
			// The length is read once, before streaming starts. The request declares it as a fixed
			// length, so the body must carry exactly this many bytes.
			long len = file.length();
			fileInputStream = new FileInputStream(file);
			int bufferLength = 1024;
			byte buffer[] = new byte[bufferLength];
			long index = 0;
			url = new URL(mUrl);
			HttpURLConnection connection = WcfClientLibBase.getHttpConnection(url);
			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			connection.addRequestProperty("x-glad-token", mToken);
			// The cloud path is URL-encoded to fit in a header: "docs/a b.txt" goes as
			// "docs%2Fa+b.txt".
			connection.addRequestProperty("x-glad-altpath", URLEncoder.encode(mAltPath, "UTF-8"));
			connection.setFixedLengthStreamingMode((int)len);
			connection.addRequestProperty("x-glad-hostid", WcfClientLibStorage.GetLocalHostId());
			
			OutputStream outputStream = connection.getOutputStream();
			
			// Copies in chunks of at most 1024 bytes; a 2500-byte file goes as 1024, 1024 and 452.
			// Only the bytes a read returns are sent; a file that ends early fails the upload.
			while(index < len)
			{
				long readBytes = len - index;
				if(readBytes > bufferLength) readBytes = bufferLength;
				readBytes = fileInputStream.read(buffer, 0, (int)readBytes);
				if(readBytes < 0)
					throw new IOException("file shorter than " + len + " bytes");
				outputStream.write(buffer, 0, (int)readBytes);
				outputStream.flush();
				index += readBytes;
			}
			outputStream.close();
			outputStream.flush();
			// getResponseCode waits for the server's reply, so the outcome is known only after the
			// whole body has been written.
			int code = connection.getResponseCode();
			Log.w("GladProvider", "upload doc:" + mAltPath + "," + params[0] + ",response code:" + code);
			// Codes from 400 up show a toast on the UI thread, codes below 300 post a notification,
			// and 300 to 399 do neither.
			if(code >= 400)
			{
				MainActivity.mThisActivity.runOnUiThread(
					new Runnable() 
					{
						public void run() 
						{
							try
		                    {
								Toast toast = Toast.makeText(MainActivity.mThisActivity, "Failed to upload, Response:" + code, Toast.LENGTH_SHORT);
			                    toast.show();
		                    }
		                    catch(Exception ex)
		                    {
		                    	
		                    }
						}
					}
				);
			}
			else if(code < 300)
			{
				SetEvent("File Synced Up", mAltPath);
			}
			// This flag update runs whatever the response code was, as long as no exception came
			// first, and only for a node still marked dirty.
			FileNode fn = GladFileMgr.GFMGetFileNode(mAltPath);
			if(fn != null && fn.IsDirty == true)
			{
				GladFileMgr.GFMUpdateFileInCacheFlag(mAltPath, 1, true);
				GladFileMgr.GFMUpdateItemDirtyFlag(mAltPath, 1, true);
			}
		} 
		catch (MalformedURLException e) 
		{
			Log.w("GladProvider", "upload doc:" + mAltPath + "," + params[0] + ",excep:" + e.getMessage());
		} 
		catch (IOException e1) 
		{
			Log.w("GladProvider", "upload doc:" + mAltPath + "," + params[0] + ",excep:" + e1.getMessage());
		}
		catch (Exception e1) 
		{
			Log.w("GladProvider", "upload doc:" + mAltPath + "," + params[0] + ",excep:" + e1.getMessage());
		}
		finally
		{
			// Closes the input file on every path, including after an exception; a failure to
			// close is ignored.
			try { if(fileInputStream != null) fileInputStream.close(); } catch (IOException e) { }
		}
		return null;
	}
	public static void UploadFile(String CloudPath, String Path)
	{
		Log.w("GladProvider", "upload doc:" + CloudPath + "," + Path);
		String token, Uri;
		GladSettings gs = new GladSettings();
		token = gs.GetSetting("ltoken");
		Uri = gs.GetSetting("lendpoint");
		gs.Close();
		if(token != null && Uri != null)
		{
			AsyncUpload au = new AsyncUpload();
			au.mToken = token;
			au.mAltPath = CloudPath;
			// swap the trailing "/namespace" of the endpoint for the upload handler
	        int index = Uri.indexOf("/namespace");
	        // The endpoint must contain "/namespace", because otherwise indexOf gives -1 and
	        // substring throws outside the try below. For example, ".../svc/namespace" becomes
	        // ".../svc/storage/proxiedupload.up".
	        Uri = Uri.substring(0, index);
	        Uri = Uri + "/storage/proxiedupload.up";
			au.mUrl = Uri;
			try
			{
		        au.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Path);
			}
			catch(Exception ex)
			{
				
			}
		}
		else
		{
			Log.w("GladProvider", "upload doc:" + CloudPath + "," + Path + ",No client");
		}
	}
}
