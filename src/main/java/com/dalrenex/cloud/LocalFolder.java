package com.dalrenex.cloud;

import android.os.FileObserver;
import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.util.HashSet;

/**
 * Two-way sync of one attached local folder (files at its top level) with the root cloud folder of
 * the same name. Local saves, renames and deletes are queued as SYNCPUT/DELETE tasks; cloud changes
 * are found by ScanForCloudChanges and queued as SYNCGET tasks for DropFolderService's task thread.
 */
public class LocalFolder extends FileObserver
{
	public String mName;
	String mLocalPath;
	public int mVer;
	DropFolderService mSvc;
	/** Last event's MOVED_FROM name; inotify reports a rename as MOVED_FROM then MOVED_TO. */
	String mMovedFrom = null;
	/** File names in the last cloud listing, so a local file missing from the cloud is deleted only if the cloud had it. */
	HashSet<String> mKnown = new HashSet<String>();

	public LocalFolder(DropFolderService svc, String name, String localPath, int ver)
	{
		super(localPath, FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.DELETE);
		mSvc = svc;
		mName = name;
		mLocalPath = localPath;
		mVer = ver;
	}

	public void Start()
	{
		Log.d("LocalFolder", "Start:" + mName + "," + mLocalPath);
		startWatching();
	}

	public void Stop()
	{
		Log.d("LocalFolder", "Stop:" + mName);
		stopWatching();
	}

	String CloudPath(String fileName)
	{
		return "/" + mName + "/" + fileName;
	}

	/** Names TaskManager's SYNCGET uses while replacing or removing a file. */
	static boolean IsTemp(String fileName)
	{
		return fileName.endsWith(".gcdtemp") || fileName.endsWith(".gcdm");
	}

	@Override
	public void onEvent(int event, String path)
	{
		if (path == null)
			return;
		String from = mMovedFrom;
		mMovedFrom = (event == FileObserver.MOVED_FROM) ? path : null;
		// Directory events carry IN_ISDIR and match none of the values below.
		if (event == FileObserver.MOVED_FROM || IsTemp(path))
			return;
		if (event == FileObserver.MOVED_TO && from != null)
		{
			// SYNCGET renames name.gcdtemp to name after a download; that must not go back up.
			if (from.equals(path + ".gcdtemp"))
				return;
			// A rename inside the folder: the old name goes away in the cloud.
			if (!IsTemp(from))
				TaskManager.TMAddTask("DELETE", CloudPath(from), null, null, 0);
		}
		File f = new File(mLocalPath, path);
		// A file that is back already (deleted and written again) is not removed from the cloud.
		if (event == FileObserver.DELETE && !f.exists())
			TaskManager.TMAddTask("DELETE", CloudPath(path), null, null, 0);
		else if (event == FileObserver.CLOSE_WRITE || event == FileObserver.MOVED_TO)
			TaskManager.TMAddTask("SYNCPUT", CloudPath(path), f.getPath(), null, f.length());
	}

	/** Lists the cloud folder on a background thread (this is also called on the main thread). */
	public void ScanForCloudChanges()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				Scan();
			}
		}.start();
	}

	synchronized void Scan()
	{
		GladSettings gs = new GladSettings();
		String token = gs.GetSetting("ltoken");
		String Uri = gs.GetSetting("lendpoint");
		gs.Close();
		if (token == null || Uri == null)
			return;
		WcfClientLibStorage client = new WcfClientLibStorage(mSvc, token, null);
		client.updateUserEndPoint(Uri);
		DirResult dr = client.JsonDir(mName);
		// A failed listing must not look like an empty folder.
		if (dr == null || !dr.isSuccess())
		{
			Log.d("LocalFolder", "Scan failed:" + mName + "," + (dr == null ? "" : dr.getReason()));
			return;
		}

		HashSet<String> cloud = new HashSet<String>();
		for (FileNode fn : dr.Contents)
		{
			if (fn.IsFolder)
				continue;
			cloud.add(fn.Key);
			File f = new File(mLocalPath, fn.Key);
			// Same version unit as TaskManager (seconds since 2010-12-01 02:06:40 UTC).
			if (!f.exists() || fn.Version > f.lastModified() / 1000 + 11644473600L - 12935642800L)
				TaskManager.TMAddTask("SYNCGET", CloudPath(fn.Key) + "@m#" + fn.Version, f.getPath(), null, fn.Size);
		}

		File[] files = new File(mLocalPath).listFiles();
		if (files != null)
		{
			TaskManager tm = new TaskManager(mSvc);
			tm.Open();
			for (File f : files)
			{
				String n = f.getName();
				if (f.isDirectory() || IsTemp(n) || cloud.contains(n) || tm.IsPendingUpload(CloudPath(n)) != null)
					continue;
				// Gone from the cloud: remove the local copy. Never in the cloud: upload it.
				if (mKnown.contains(n))
					TaskManager.TMAddTask("SYNCGET", CloudPath(n) + "@d#", f.getPath(), null, 0);
				else
					TaskManager.TMAddTask("SYNCPUT", CloudPath(n), f.getPath(), null, f.length());
			}
			tm.Close();
		}
		mKnown = cloud;
	}
}
