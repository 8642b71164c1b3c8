/*
 * Keeps a queue of cloud-sync jobs in the SQLite table SubTaskDBWorker inside tasks.db and runs
 * them one at a time against the storage service. Open must be called before any other database
 * method, since each of them returns false or null while mDB is null. AddTask appends a PENDING
 * row with the next TaskIndex. ProcessNextTask claims one pending row through
 * GetNextAvaliableTask, which marks it RUNNING, and dispatches on the task name to an upload,
 * delete, sync-download or cache-download handler. Each handler then either removes the row or
 * marks it FAILED.
 */
package com.dalrenex.cloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibBase;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * TaskIndex is the only key the update and delete methods use to find a row, so mTaskIndex must
 * stay ahead of every index already stored.
 */
public class TaskManager {
	public static final String AlwaysDownload = "alwaysDownload"; 
	public static final String DeleteAfterSucceed = "delAfterSucceed";
		
	/**
	 * Only rows in state 0 are returned by the pending queries, so a task in state 1 or 3 is not
	 * picked up again until something resets it.
	 */
	static final long WOS_SCH_TASK_PENDING = 0;
	static final long WOS_SCH_TASK_RUNNING = 1;
	static final long WOS_SCH_TASK_PAUSED = 2;
	static final long WOS_SCH_TASK_FAILED = 3;
	
	SQLiteDatabase mDB = null;
	
	/**
	 * Last TaskIndex handed out by this instance; Open seeds it from the table maximum and AddTask
	 * pre-increments it, so a table whose highest index is 7 gets 8 for its next task.
	 */
	long mTaskIndex = 0;
	
	Context mContext = null;
	
	public TaskManager(Context associateWith)
	{
		mContext = associateWith;
	}
		
	/**
	 * Uses a short-lived manager bound to MainActivity.mThisActivity, so the database is opened
	 * and closed around a single insert; any exception, including a failed open, yields false.
	 */
	public static boolean TMAddTask(String TaskName, String Para1, String Para2, String Para3, long TaskSize)
	{
		try
		{
			TaskManager tm = new TaskManager(MainActivity.mThisActivity);
			tm.Open();
			boolean ret = tm.AddTask(TaskName, Para1, Para2, Para3, TaskSize);
			tm.Close();
			return ret;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Opening is skipped when mDB is already set, so repeated calls keep the same handle and do
	 * not reseed mTaskIndex.
	 */
	public boolean Open()
	{
		try
		{
			if (null == mDB)
			{
				mDB = SQLiteDatabase.openOrCreateDatabase(GladSettings.GetConfigRoot() + "/tasks.db", null);
				if (null == mDB)
					return false;
				mTaskIndex = GetMaxTaskIndex();
			}
		}
		catch (Exception e)
		{
			Log.d("TaskManager", "Open:" + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Expects Open to have succeeded first.
	 */
	public void InitializeSchema()
	{
		try
		{
			if (null == mDB)
				return;
			// When the table already exists, CREATE TABLE throws and the rest of this block is
			// skipped, which is why the index reload and the reset below sit in their own try
			// blocks.
			mDB.execSQL("CREATE TABLE " + "SubTaskDBWorker(TaskName TEXT, TaskPara1 TEXT, TaskPara2 TEXT, TaskPara3 TEXT, TaskIndex INTEGER, TaskState INTEGER, TaskSize INTEGER)");
			mDB.execSQL("CREATE INDEX Index1 ON SubTaskDBWorker(TaskIndex)");
			mDB.execSQL("CREATE INDEX Index3 ON SubTaskDBWorker(TaskPara1, TaskName)");
			mDB.execSQL("CREATE INDEX Index2 ON SubTaskDBWorker(TaskState)");
			mDB.execSQL("UPDATE SubTaskDBWorker SET TaskState=0 WHERE TaskState=1");
		}
		catch (Exception e)
		{
			Log.d("TaskManager", "InitializeSchema:" + e.getMessage());
		}
		try
		{
			mTaskIndex = GetMaxTaskIndex();
		}
		catch (Exception e)
		{
		}
		try
		{
			// Rows left RUNNING (1) by an interrupted run go back to PENDING (0) so
			// GetNextAvaliableTask can hand them out again; this also runs when the schema already
			// existed.
			mDB.execSQL("UPDATE SubTaskDBWorker SET TaskState=0 WHERE TaskState=1");
		}
		catch (Exception e)
		{
			Log.d("TaskManager", "InitializeSchema:" + e.getMessage());
		}
	}
	
	public void Close()
	{
		if (null != mDB)
		{
			mDB.close();
			// Clearing the field lets a later Open create a fresh handle.
			mDB = null;
		}
	}
	
	/**
	 * Returns true without inserting anything for a SYNCPUT whose local file (Para2) has length 0,
	 * which java.io.File also reports for a missing file.
	 */
	public boolean AddTask(String TaskName, String Para1, String Para2, String Para3, long TaskSize)
	{
		try
		{
			if (null == mDB)
				return false;
			// The index is consumed even when the insert later fails or the SYNCPUT is skipped, so
			// indices can have gaps.
			mTaskIndex++;
			ContentValues cv = new ContentValues();
			long Status =  WOS_SCH_TASK_PENDING;
			cv.put("TaskName", TaskName);
			cv.put("TaskPara1", Para1);
			cv.put("TaskPara2", Para2);
			cv.put("TaskPara3", Para3);
			cv.put("TaskIndex", mTaskIndex);
			cv.put("TaskSize", TaskSize);
			if (TaskName.equalsIgnoreCase("SYNCPUT"))
			{
				File f = new File(Para2);
				if (0 == f.length())
				{
					return true;
				}
			}
			cv.put("TaskState", Status);
			// insert returns -1 on failure, and DropFolderService.mTaskVer is set to 1 only after
			// a row was actually stored.
			if (-1 != mDB.insert("SubTaskDBWorker", null, cv))
			{
				DropFolderService.mTaskVer = 1;
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	/**
	 * Any error, or a closed database, yields 0, which makes the next AddTask start again from 1.
	 */
	public long GetMaxTaskIndex()
	{
		try
		{
			if (null == mDB)
				return 0;

			Cursor c = mDB.rawQuery("SELECT MAX(TaskIndex) AS Value FROM SubTaskDBWorker", null);
			if (c.moveToNext())
			{
				long l = c.getLong(c.getColumnIndex("Value"));
				c.close();
				return l;
			}
			if (null != c)
			{
				c.close();
			}
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	
	/**
	 * Returns null when the database is closed or a read fails, and an empty list when the table
	 * has no rows.
	 */
	public ArrayList<GladTask> GetAllTasks()
	{
		try
		{
			if (null == mDB)
				return null;
			
			Cursor c = mDB.rawQuery("SELECT * FROM SubTaskDBWorker", null);
			
			ArrayList<GladTask> Tasks = new ArrayList<GladTask>();
			while (c.moveToNext())
			{	
				GladTask t = new GladTask();
				t.mTaskName = c.getString(c.getColumnIndex("TaskName"));
				t.mTaskPara1 = c.getString(c.getColumnIndex("TaskPara1"));
				t.mTaskPara2 = c.getString(c.getColumnIndex("TaskPara2"));
				t.mTaskPara3 = c.getString(c.getColumnIndex("TaskPara3"));
				t.mTaskIndex = c.getLong(c.getColumnIndex("TaskIndex"));
				t.mTaskSize = c.getLong(c.getColumnIndex("TaskSize"));
				t.mTaskStatus = c.getLong(c.getColumnIndex("TaskState"));
				Tasks.add(t);
			}
			if (null != c)
			{
				c.close();
			}
			
			return Tasks;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Returns true only when at least one row carried the given TaskIndex.
	 */
	public boolean UpdateSubTaskState(long Index, long State)
	{
		try
		{
			if (null == mDB)
				return false;
			
			ContentValues cv = new ContentValues();
			
			cv.put("TaskState", State);
						
			// The index is bound as a string argument, for example Index 12 gives "TaskIndex = ?"
			// with "12".
			if (0 != mDB.update("SubTaskDBWorker", cv, "TaskIndex = ?", new String[] { "" + Index } ))
			{
				return true;
			}
			return false;
		}
		catch (Exception e)
		{
			Log.d("TaskManager", "UpdateTaskState:" + e.getMessage());
		}
		return false;
	}
	
	public boolean DeleteSubTask(long Index)
	{
		try
		{
			if (null == mDB)
				return false;
			if (0 != mDB.delete("SubTaskDBWorker", "TaskIndex = ?", new String[] { "" + Index }))
			{
				return true;
			}
			return false;				
		}
		catch (Exception e)
		{
			Log.d("TaskManager", "DeleteSubTask:" + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Returns the local path (TaskPara2) of the first PENDING SYNCPUT whose cloud path (TaskPara1)
	 * matches cloudPath ignoring case, or null; rows already RUNNING or FAILED are not considered.
	 */
	public String IsPendingUpload(String cloudPath)
	{
		String putLocalPath = null;
		try
		{
			if (null == mDB)
				return null;
			
			Cursor c = mDB.rawQuery("SELECT * FROM SubTaskDBWorker WHERE TaskState=0", null);
			
			while (c.moveToNext())
			{
				Log.d("TaskManager", "enum got one");
				String taskName = c.getString(c.getColumnIndex("TaskName"));
				if (null == taskName)
					continue;
				
				if (!taskName.equalsIgnoreCase("SYNCPUT"))
					continue;
				
				String putCloudPath = c.getString(c.getColumnIndex("TaskPara1"));
				if (null == putCloudPath)
					continue;
												
				if (putCloudPath.equalsIgnoreCase(cloudPath))
				{
					putLocalPath = c.getString(c.getColumnIndex("TaskPara2"));
					break;
				}
			}
			if (null != c)
			{
				c.close();
			}		
		}
		catch (Exception e)
		{
			Log.d("TaskManager", "GetNextAvaliableTask:" + e.getMessage());
		}
		return putLocalPath;
	}
	
	/**
	 * The query has no ORDER BY, so the row chosen is whichever pending row SQLite returns first,
	 * not necessarily the lowest index.
	 */
	public GladTask GetNextAvaliableTask()
	{
		try
		{
			if (null == mDB)
				return null;
			
			Cursor c = mDB.rawQuery("SELECT * FROM SubTaskDBWorker WHERE TaskState=0", null);
			
			if (c.moveToNext())
			{
				Log.d("TaskManager", "got one");
				
				GladTask t = new GladTask();
				t.mTaskName = c.getString(c.getColumnIndex("TaskName"));
				t.mTaskPara1 = c.getString(c.getColumnIndex("TaskPara1"));
				t.mTaskPara2 = c.getString(c.getColumnIndex("TaskPara2"));
				t.mTaskPara3 = c.getString(c.getColumnIndex("TaskPara3"));
				t.mTaskIndex = c.getLong(c.getColumnIndex("TaskIndex"));
				t.mTaskSize = c.getLong(c.getColumnIndex("TaskSize"));
				t.mTaskStatus = c.getLong(c.getColumnIndex("TaskState"));		
				c.close();
				// Marking the row RUNNING before returning it keeps a second call from handing out
				// the same task; if the update changes no row, null is returned.
				if (UpdateSubTaskState(t.mTaskIndex, WOS_SCH_TASK_RUNNING))
					return t;
			}
			if (null != c)
			{
				c.close();
			}		
		}
		catch (Exception e)
		{
			Log.d("TaskManager", "GetNextAvaliableTask:" + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Streams the file over HttpURLConnection in 1024-byte reads with a fixed content length,
	 * flushing after more than 1 MiB (1048576 bytes) has been written since the last flush.
	 */
	private void ProcessSyncPutTask_old(GladTask t)
	{
		GladSettings gs = new GladSettings();
		String token = gs.GetSetting("ltoken");
    	String Uri = gs.GetSetting("lendpoint");
    	gs.Close();
    	
    	if (null == token || null == Uri)
    	{
    		UpdateSubTaskState(t.mTaskIndex, WOS_SCH_TASK_FAILED);
    		return;
    	}
		
		// The endpoint text from /namespace onward is replaced by /storage/proxiedupload.up,
		// keeping only the prefix before it.
		int ind = Uri.indexOf("/namespace");
		Uri = Uri.substring(0, ind);
		Uri = Uri + "/storage/proxiedupload.up"; 
		
		try
		{
			File file = new File(t.mTaskPara2);
			FileInputStream fileInputStream = null; 
			        
			long len = file.length();
			        
		    fileInputStream = new FileInputStream(file);    
		    int bufferLength = 1024;
		    byte[] bytes = new byte[bufferLength];    
			       
		    long index = 0;
		
		    HttpURLConnection connection = WcfClientLibBase.getHttpConnection(new URL(Uri));
			        
		    connection.setFixedLengthStreamingMode((int)len);
		    connection.setUseCaches(false);		        
		    // The version sent is the modification time in whole seconds plus a fixed offset, the
		    // same formula ProcessSyncGetTask uses to compare versions.
		    long Ver = file.lastModified() / 1000 + 11644473600L - 12935642800L;
		    String lss = "" + Ver; 
		    connection.setRequestMethod("PUT");
		    connection.setDoOutput(true);
		    connection.addRequestProperty("x-glad-token", token);
		    connection.addRequestProperty("x-glad-altpath", URLEncoder.encode(t.mTaskPara1, "UTF-8"));
		    connection.addRequestProperty("x-glad-lastmodified", lss);
		        
		    OutputStream outputStream = connection.getOutputStream();
	        long flushSize = 0;
	        
			while (index < len)
			{    				        	
		    	long readSize = len - index;
		    	if (readSize > bufferLength)
		    		readSize = bufferLength;
	                   
	            fileInputStream.read(bytes, 0, (int)readSize);    
	            outputStream.write(bytes, 0, (int)readSize);
	            index += readSize;
	            flushSize += readSize;
	            if (flushSize > 1024*1024)
	            {
	            	outputStream.flush();
				    flushSize = 0;
	            }
			}
			fileInputStream.close();
			        
			outputStream.close();
			outputStream.flush();
			            
			InputStream is = connection.getInputStream();
			is.close();
			        
	    	DeleteSubTask(t.mTaskIndex);
	    	SetEvent("File Synced Up", t.mTaskPara2);
	    	return;
		}
	    catch (MalformedURLException e)
	    {
			e.printStackTrace();
		}
	    catch (IOException e)
	    {
			e.printStackTrace();
		}
		catch (Exception e)
		{
		}
		UpdateSubTaskState(t.mTaskIndex, WOS_SCH_TASK_FAILED);
	}

	
	/**
	 * Uploads TaskPara2 to the cloud path TaskPara1 with one HTTP PUT. A 2xx status removes the
	 * task, while a missing token or endpoint, an I/O error or any other status leaves it FAILED
	 * (3).
	 */
	private void ProcessSyncPutTask(GladTask t)
	{
		GladSettings gs = new GladSettings();
		String token = gs.GetSetting("ltoken");
    	String Uri = gs.GetSetting("lendpoint");
    	gs.Close();
    	
    	if (null == token || null == Uri)
    	{
    		UpdateSubTaskState(t.mTaskIndex, WOS_SCH_TASK_FAILED);
    		return;
    	}
		
		int ind = Uri.indexOf("/namespace");
		Uri = Uri.substring(0, ind);
		Uri = Uri + "/storage/proxiedupload.up"; 
		
    	HttpClient httpclient = new DefaultHttpClient();
		
    	try
    	{
    		HttpPut httpPut = new HttpPut(Uri);
    		
    		File file = new File(t.mTaskPara2);
    		// An empty file is dropped from the queue without a request or a state change,
    		// matching the skip in AddTask.
    		if (0 == file.length())
    		{
    			DeleteSubTask(t.mTaskIndex);
    			return;
    		}
    		
    		Log.i("savefile", file.getName()+", "+file.length());
    		final long Ver = (file.lastModified() / 1000) + 11644473600L - 12935642800L;
    		final String lss = "" + Ver;
    		if ( file.length()>30000000)
    		{
    		}
			FileEntity reqEntity = new FileEntity(file, "binary/octet-stream");
    		// Turning chunking off makes the client send a Content-Length for the whole file body.
    		reqEntity.setChunked(false);
    		

    		httpPut.setEntity(reqEntity);
    		
    		httpPut.setHeader("x-glad-token", token);
    		httpPut.setHeader("x-glad-altpath", URLEncoder.encode(t.mTaskPara1, "UTF-8"));
    		httpPut.setHeader("x-glad-lastmodified", lss);
    		httpPut.setHeader("x-glad-hostid", WcfClientLibStorage.GetLocalHostId());
			httpPut.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			// Both the socket and connect timeouts are 300000 ms, five minutes each.
			httpPut.getParams().setParameter("http.socket.timeout", 300000);
			httpPut.getParams().setParameter("http.connection.timeout", 300000);
			httpPut.getParams().setBooleanParameter("http.protocol.expect-continue", false);
						

    		HttpResponse response = httpclient.execute(httpPut);

    		StatusLine line = response.getStatusLine();

            Log.i("Dalrenex", "complete: " + line);
            
            if( line.getStatusCode() >= 200 && line.getStatusCode() < 300)
            {
		    	DeleteSubTask(t.mTaskIndex);
		    	SetEvent("File Synced Up", t.mTaskPara2);
		    	
		    	// The local file is deleted only when TaskPara3 equals "delAfterSucceed" exactly,
		    	// case included, and only after the task row and notification are handled.
		    	if ( DeleteAfterSucceed.equals(t.mTaskPara3) )
		    	{
		    		try
		    		{
		    			file.delete();
		    		}catch(Exception ce)
		    		{
		    		}
		    	}
		    	return;
            }else
            {
            	// Throwing here sends a non-2xx status through the generic catch below, so its
            	// message is shown as a toast before the task is marked failed.
            	throw new Exception("Failed upload");
            }
    	}catch(MalformedURLException e)
    	{
			e.printStackTrace();
    		
    	}catch(IOException e)
    	{
    		e.printStackTrace();
    	}catch(Exception e)
    	{
    		final String errMsg = e.getMessage();
    		if ( errMsg != null && errMsg.length() > 0 )
    		{
    			// Toast must run on the UI thread, while this code may run on a worker thread.
    			MainActivity.mThisActivity.runOnUiThread(new Runnable()
    			{
    				public void run()
    				{
    					try
    					{
	    					Toast.makeText(MainActivity.mThisActivity, errMsg, Toast.LENGTH_LONG).show();
    					}catch(Exception le)
    					{
    						Log.d("ChooseFileDlg", "Ex-1:" + le.getMessage());
    					}
    				}
    			});
    		}
    	}finally
    	{
    		// Runs on every path, including the early returns, so each call's client releases its
    		// connections.
    		httpclient.getConnectionManager().shutdown();
    	}
		
		// Reached only when no return fired, that is after one of the catch blocks.
		UpdateSubTaskState(t.mTaskIndex, WOS_SCH_TASK_FAILED);
	}
	
	/**
	 * Deletes the cloud file named by TaskPara1; a null or unsuccessful result marks the task
	 * FAILED so the row stays, otherwise the row is removed.
	 */
	private void ProcessDeleteTask(GladTask t)
	{
		GladSettings gs = new GladSettings();
		String token = gs.GetSetting("ltoken");
    	String Uri = gs.GetSetting("lendpoint");
    	gs.Close();
    	
    	if (null == token || null == Uri)
    	{
    		UpdateSubTaskState(t.mTaskIndex, WOS_SCH_TASK_FAILED);
    		return;
    	}
    	
        WcfClientLibStorage client = new WcfClientLibStorage(mContext, token, null);
        client.updateUserEndPoint(Uri);
    	Result r = client.JsonDeleteFile(t.mTaskPara1);
    	if (r == null || r.isSuccess() == false)
    	{
    		UpdateSubTaskState(t.mTaskIndex, WOS_SCH_TASK_FAILED);
    		return;
    	}
    	DeleteSubTask(t.mTaskIndex);
	}
	
	/**
	 * Returns null when either the token or the endpoint setting is missing; callers treat that as
	 * a failed operation.
	 */
	WcfClientLibStorage GetClient()
	{
		GladSettings gs = new GladSettings();
		String token = gs.GetSetting("ltoken");
    	String Uri = gs.GetSetting("lendpoint");
    	gs.Close();
    	
    	if (null == token || null == Uri)
    	{
    		return null;
    	}
    	
    	WcfClientLibStorage client = new WcfClientLibStorage(mContext, token, null);
        client.updateUserEndPoint(Uri);
        return client;
	}
	
	/**
	 * Downloads the cloud file Src to the local path Dst, creating Dst's parent folders first; any
	 * exception returns false.
	 */
	private boolean DownloadFile(String Src, String Dst)
	{
		WcfClientLibStorage client = GetClient();
		if (null == client)
			return false;
		
		int ind = Dst.lastIndexOf('/');
		if (-1 != ind)
		{
			String s = Dst.substring(0, ind);
			File f = new File(s);
			if (!f.exists())
				f.mkdirs();
		}
		
		String Uri = client.UserEndPoint;
		int index = Uri.indexOf("/namespace");
		Uri = Uri.substring(0, index);
		
		try
		{	
			// The leading character is dropped and '+' and '#' are mapped to ':' and '|', so
			// "/a+b#c" is requested as "a:b|c" before URL encoding.
			String dnpath = Src.substring(1).replace('+', ':').replace('#', '|');
			int currentSize=0;		        
			Uri += "/storage/u.svc/download.dn?f=" + URLEncoder.encode(dnpath, "utf-8");
					        	
			HttpURLConnection req = WcfClientLibBase.getHttpConnection(new URL(Uri));
			req.setRequestMethod("GET");
			req.setRequestProperty("x-glad-token", client.x_glad_token);
			
			File saveFile = new File(Dst);
			// try-with-resources closes both streams even when a read or write throws, and the
			// exception then reaches the outer catch.
			try (InputStream in = req.getInputStream(); FileOutputStream out = new FileOutputStream(saveFile))
			{
				byte[] buffer = new byte[1024];
				int readSize = 0;
				while((readSize = in.read(buffer)) > 0)
				{	       	
					out.write(buffer, 0, readSize);
					currentSize += readSize;
				}
				        	       
				out.flush();
			}
		}
	    catch(Exception e)
	    {
	    	Log.d("TaskManager", "Syncget:Failed to download file:" + e.getMessage());
	    	return false;
	    }
	    return true;
	}
	
	/**
	 * TaskPara2 equal to "alwaysDownload", ignoring case, bypasses the cache. The task row is
	 * removed whatever the outcome, so a failed cache download is only logged and never retried.
	 */
	private void ProcessCacheGetTask(GladTask t)
	{
		boolean UseCache = true;
		
		if (null != t.mTaskPara2 && t.mTaskPara2.compareToIgnoreCase(AlwaysDownload) == 0)
		{
			UseCache = false;
		}
		
		DownloadResult dr = GladFileMgr.DownloadFileToCache(t.mTaskPara1, 0, null, UseCache);
		
		if (null == dr)
		{
			Log.d("TaskManager", "cacheget:Failed to download file:" + t.mTaskPara1);
		}
		else if (!dr.isSuccess())
		{
			Log.d("TaskManager", "cacheget:Failed to download file:" + t.mTaskPara1 + "," + dr.getReason());
		}
		else
		{
			try
			{
    			SetEvent("Cache Updated", t.mTaskPara1);
			}catch(Exception e)
			{
				Log.i("taskman", "Exception "+e.getMessage());
			}
		}
		
		DeleteSubTask(t.mTaskIndex);
	}
	
	private void ProcessSyncGetTask(GladTask t)
	{
		String CloudFile = t.mTaskPara1;
		
		// Cloud paths marked with @d# are not downloaded; the local copy is removed instead
		if (CloudFile.contains("@d#"))
		{
			File localFile = new File(t.mTaskPara2);
			File tempFile = new File(t.mTaskPara2 + ".gcdtemp");
			// When the rename fails, a direct delete is tried instead.
			if (localFile.renameTo(tempFile))
			{
				tempFile.delete();
			}
			else
			{
				localFile.delete();
			}
			
			DeleteSubTask(t.mTaskIndex);
			return;
		}
		
		// A path with no "@m#" marker is dropped from the queue without downloading.
		int index = CloudFile.indexOf("@m#");
		if (-1 == index)
		{
			DeleteSubTask(t.mTaskIndex);
			return;
		}
		
		File localFile = new File(t.mTaskPara2);
		if (localFile.exists())
		{
			long Ver = localFile.lastModified() / 1000 + 11644473600L - 12935642800L;
			
			// The version is the text after "@m#" up to any '^', so "doc@m#500^x" gives 500; a
			// local version of 500 or more then skips the download.
			String vs = CloudFile.substring(index + 3);
			index = vs.indexOf('^');
			if (-1 != index)
				vs = vs.substring(0, index);
			long cloudVer = 0;
			try
			{
				// Unparsable text leaves cloudVer at 0, which the test below treats as unknown and
				// always downloads.
				cloudVer = Long.parseLong(vs);
			}
			catch (Exception e){}
			if (0 != cloudVer && cloudVer <= Ver)
			{
				DeleteSubTask(t.mTaskIndex);
				return;
			}
		}
		
		// Downloading into a ".gcdtemp" file keeps the existing local file intact until the new
		// copy is complete.
		boolean ret = DownloadFile(t.mTaskPara1, t.mTaskPara2 + ".gcdtemp");
		if (!ret)
		{
			Log.d("TaskManager", "Syncget:Failed to download file:" + t.mTaskPara1 + "," + t.mTaskPara2 + ".gcdtemp");
			UpdateSubTaskState(t.mTaskIndex, WOS_SCH_TASK_FAILED);
		}
		else
		{
			File tempFile = new File(t.mTaskPara2 + ".gcdtemp");
			File oldFile = null;
			try
			{
				// The old file is moved aside to .gcdm before the rename and removed afterward; if
				// it cannot be deleted now, it is deleted when the process exits. When the rename
				// fails, the old file is moved back instead and never deleted.
				if (localFile.exists())
				{
					oldFile = new File(t.mTaskPara2 + ".gcdm");
					localFile.renameTo(oldFile);
					localFile = new File(t.mTaskPara2);
				}
				
				boolean rbRes = tempFile.renameTo(localFile);
				if (!rbRes)
				{
					Log.d("TaskManager", "Syncget:Failed to rename file:" + tempFile.getPath() + "," + localFile.getPath());
					if (null != oldFile)
						oldFile.renameTo(localFile);
					oldFile = null;
					UpdateSubTaskState(t.mTaskIndex, WOS_SCH_TASK_FAILED);
				}
				else
				{
					DeleteSubTask(t.mTaskIndex);
					SetEvent("File Synced Down", t.mTaskPara2);
				}
			}
			catch (Exception e)
			{
			}
			
			if (null != oldFile)
			{
				if (!oldFile.delete())
					oldFile.deleteOnExit();
			}
		}
	}
	
	/**
	 * The annotation covers the Notification constructor and setLatestEventInfo calls below.
	 */
	@SuppressWarnings("deprecation")
	private void SetEvent(String Title, String Message)
	{
		// Only the last path segment is shown, so "/x/y/a.txt" appears as "a.txt".
		int index = Message.lastIndexOf('/');
		String s = Message;
		if (index != -1)
			s = Message.substring(index + 1);
		
		NotificationManager nm = (NotificationManager)DropFolderService.mainSvc.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.ic_launcher, Title, System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.setLatestEventInfo(DropFolderService.mainSvc, Title, s, null);

		// The fixed id R.string.app_name makes each new event replace the previous notification
		// instead of stacking.
		nm.notify(R.string.app_name, n);
	}
	
	/**
	 * Returns false only when no pending task could be claimed, so callers can loop until it does.
	 * A task with any other name is still counted as processed but stays RUNNING (1) until
	 * InitializeSchema resets it.
	 */
	public boolean ProcessNextTask()
	{
		GladTask t = GetNextAvaliableTask();
		if (null == t)
			return false;
		
		// Names are compared ignoring case, matching the "SYNCPUT" tests in AddTask and
		// IsPendingUpload.
		if (t.mTaskName.equalsIgnoreCase("SYNCPUT"))
		{
			ProcessSyncPutTask(t);
		}
		else if (t.mTaskName.equalsIgnoreCase("DELETE"))
		{
			ProcessDeleteTask(t);
		}
		else if (t.mTaskName.equalsIgnoreCase("SYNCGET"))
		{
			ProcessSyncGetTask(t);
		}
		else if (t.mTaskName.equalsIgnoreCase("CACHEGET"))
		{
			ProcessCacheGetTask(t);
		}
		
		return true;
	}
}
