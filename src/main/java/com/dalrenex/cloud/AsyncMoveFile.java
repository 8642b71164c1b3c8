/*
 * Moves or copies a file into a container on the storage service and refreshes the container's
 * cached listing when the server reports success. MoveFile builds the target name from the file's
 * last path segment and the container, strips one leading slash from both names, then blocks in
 * get().
 */
package com.dalrenex.cloud;

import android.os.AsyncTask;
import android.util.Log;

public class AsyncMoveFile extends AsyncTask<String, Integer, Result> 
{
	public String mNewName = null;
	public boolean mCopyOnly = true;
	public String mContainer = null;
	@Override
	protected Result doInBackground(String... File)
	{
		Result r;
		try
		{
			r = AsyncDir.getClient().JsonMoveFile(File[0], mNewName, mCopyOnly);
			if(r != null && r.isSuccess() == true)
			{
				// The refresh uses the container exactly as the caller passed it, leading slash
				// included.
				GladFileMgr.GFMRefreshDir(mContainer);
			}
		}
		catch(Exception e)
		{
			r = new Result();
			r.setSuccess(false);
		}
		return r;
	}
	public static Result MoveFile(String OldFile, String Container, boolean CopyOnly)
	{
		try
		{
			int index = OldFile.lastIndexOf('/');
			String FileName;
			if(index == 0)
				FileName = OldFile.substring(1);
			else if(index == -1)
				FileName = OldFile;
			else
				FileName = OldFile.substring(index+1);
			String NewFile;
			// Example: OldFile "/docs/a.txt" with Container "/work" gives FileName "a.txt" and
			// NewFile "/work/a.txt", which becomes "work/a.txt", with oldFile "docs/a.txt".
			// Container "/" or "" gives just "a.txt".
			if(Container.compareToIgnoreCase("/") == 0 || Container.isEmpty())
				NewFile = FileName;
			else
				NewFile = Container + "/" + FileName;
			AsyncMoveFile ad = new AsyncMoveFile();
			if(NewFile.startsWith("/"))
				NewFile = NewFile.substring(1);
			ad.mNewName = NewFile;
			ad.mCopyOnly = CopyOnly;
			ad.mContainer = Container;
			String oldFile = OldFile;
			if(OldFile.startsWith("/"))
				oldFile = OldFile.substring(1);
	        ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oldFile);
			return ad.get();
		}
		catch(Exception e)
		{
			Log.i("GladProvider", "MD, Exception " + e.getMessage());
		}
		return null;
	}
}
