/*
 * Keeps a per-user SQLite table of cloud file metadata and fills it from cloud directory listings.
 * The stored fields include name, parent container, size, times, and the dirty, offline and
 * in-cache flags. Each GladFileMgr opens a database named from the MD5 hex digest of the stored
 * user name, and most static GFM helpers build one, call a single instance method and Release it.
 * ListDir reads rows by container and calls RefreshDir for a fresh cloud listing when asked, or
 * when no rows exist. RefreshDir upserts each entry under one version tick and then deletes that
 * container's rows carrying any other tick. DownloadFileToCache serves the local copy or streams
 * the file from the storage endpoint, and records the outcome in the FileInCache column.
 */
package com.dalrenex.cloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.dalrenex.client.OfflineManager;
import com.dalrenex.client.WcfClientLibBase;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Instances are short-lived: the caller owns the open database handle and must call Release once
 * done. The static mCreated flag is shared by all instances.
 */
public class GladFileMgr {
	
	static IPCLock mIPCLock = new IPCLock("GladFileMgrLock");
	
	/**
	 * Shared across instances and threads. Once it is true, CreateSchema returns at once without
	 * running any SQL.
	 */
	static boolean mCreated = false;
	/**
	 * Upper-case digit table for bytesToHex, indexed by a 4-bit nibble from 0 to 15.
	 */
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Set by GetConfigRoot only after the root directory is known to exist. While it is null, each
	 * call probes storage again.
	 */
	private static String m_ConfigRoot = null;
	/**
	 * Stays null when opening failed, and GetFileMgr discards such instances. Release closes the
	 * handle but does not reset this field.
	 */
	public SQLiteDatabase mDB = null;
	String mDBName = "";

	/**
	 * Reason text from the last RefreshDir or ListDirFromCloud failure. ListDir and RefreshDir
	 * clear it first, and ListDir copies it into the DirResult reason.
	 */
	public String mLastResult = "";
	/**
	 * Reads UserName from settings and uses "def" when it is null or empty. It then hashes the
	 * name into a database path under the config root and opens that database.
	 */
	public GladFileMgr() {
		GladSettings gs = new GladSettings();
		String uName = gs.GetSetting("UserName");
		gs.Close();
		if (uName == null || uName.isEmpty())
			uName = "def";
		
		try {				
			// The 16-byte digest becomes 32 hex characters, so the path ends in those 32
			// characters plus "_filesys_v5.db". If hashing throws, uName keeps the plain name.
			byte[] bytesOfMessage = uName.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytesOfMessage);
			uName = bytesToHex(thedigest);				
		}
		catch (Exception e){
		}

		// mDBName is still empty at this point, and the new path always contains "/". The
		// comparison therefore always differs, so every construction clears the shared mCreated
		// flag and CreateSchema runs again. On an existing database its CREATE statements throw
		// and are logged.
		String oldDbName = mDBName;
		mDBName = GladFileMgr.GetConfigRoot() + "/" + uName 
				+ "_filesys_v5.db";

		if (mDBName.compareToIgnoreCase(oldDbName) != 0)
			mCreated = false;

		// Initialize works from mDBName, so it must run after the path is set above.
		Initialize("filesys");
	}
	/**
	 * Being static and synchronized, the method locks on the class, so construction is serialized
	 * across threads. It returns null when the database could not be opened or the constructor
	 * threw; otherwise the caller owns the instance and must Release it.
	 */
	public synchronized static GladFileMgr GetFileMgr() {
		try {
			GladFileMgr gf = new GladFileMgr();
			if (gf.mDB == null)
				gf = null;
			return gf;
		}
		catch (Exception e) {
			Log.d("GladFileMgr", "GetFileMgr:excep:" +  e.getMessage());
		}
		return null;
	}
	
	/**
	 * Sets FileInCache in its own transaction. When the flag is cleared and a row was updated, it
	 * also deletes the local cached copy. For example, with FileInCache 0 and ret true, the file
	 * at the local cache path is deleted and true is returned.
	 */
	public static boolean GFMUpdateFileInCacheFlag(String FileName, int FileInCache, boolean NewTrans) {
		boolean ret;
		try {
			// If GetFileMgr returns null, the call below throws, and the catch turns that into a
			// false result.
			GladFileMgr gfm = GladFileMgr.GetFileMgr();
			ret = gfm.UpdateFileInCacheFlag(FileName, FileInCache, NewTrans);
			gfm.Release();
			// A failed update, or a request to set the flag, returns here. Only a successful clear
			// goes on to delete the file.
			if (ret == false || FileInCache != 0)
				return ret;
		}
		catch (Exception ex) {
			Log.i("GladFileMgr", "Exception " + ex.getMessage());
			return false;
		}
		
		// Failures from path lookup or delete are ignored, so the result reflects only the
		// database update.
		try {
			String CacheFile = OfflineManager.getLocalFilePathByCloudFullPath(FileName);
			File f = new File(CacheFile);
			f.delete();
		}
		catch (Exception ex) {
		}
		
		return ret;
		
	}
	
	/**
	 * Returns null when there is no row, when the database cannot be opened, or on any exception.
	 */
	public static FileNode GFMGetFileNode(String FileName) {
		try {
			GladFileMgr gfm = GladFileMgr.GetFileMgr();
			FileNode node = gfm.GetFileNode(FileName);
			gfm.Release();
			return node;
		}
		catch (Exception ex) {
			Log.i("GladFileMgr", "Exception " + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * The favorite flag is the Offline column read as 1, so a missing row counts as not favored.
	 */
	public static boolean GFMIsFileFaved(String FileName) {
		FileNode fn = GladFileMgr.GFMGetFileNode(FileName);
		if (fn == null)
			return false;
		return fn.isFavorite;
	}
	
	/**
	 * On success, UpdateItemOfflineFlag also queues a "CacheGet" task for the file.
	 */
	public static boolean GFMUpdateItemOfflineFlag(String FileName, int Offline, boolean NewTrans) {
		try {
			GladFileMgr gfm = GladFileMgr.GetFileMgr();
			boolean ok = gfm.UpdateItemOfflineFlag(FileName, Offline, NewTrans);
			gfm.Release();
			return ok;			
		}
		catch (Exception ex) {
			Log.i("GladFileMgr", "Exception " + ex.getMessage());
			return false;
		}
	}
	
	/**
	 * The name is given a leading slash here to match the stored FileName form, for example
	 * "docs/a.txt" becomes "/docs/a.txt".
	 */
	public static boolean GFMUpdateItemDirtyFlag(String FileName, int Dirty, boolean NewTrans) {
		try {
			//make sure the file name begins with "/"
			String CheckName = FileName;
			if (!CheckName.startsWith("/"))
				CheckName = "/" + CheckName;
			
			GladFileMgr gfm = GladFileMgr.GetFileMgr();
			boolean ok = gfm.UpdateFileDirtyFlag(CheckName, Dirty, NewTrans);
			gfm.Release();
			return ok;			
		}
		catch (Exception ex) {
			Log.i("GladFileMgr", "Exception " + ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Returns every row whose Offline is 1, an empty list when none match, or null on failure.
	 */
	public static ArrayList<FileNode> GFMListAllOfflineItems() {
		try {
			GladFileMgr gfm = GladFileMgr.GetFileMgr();
			ArrayList<FileNode> list = gfm.ListAllOfflineItems();
			gfm.Release();
			return list;			
		}
		catch (Exception ex) {
			Log.i("GladFileMgr", "Exception " + ex.getMessage());
			return null;
		}		
	}
	
	/**
	 * Wraps ListDir, so Synced forces a cloud refresh before the local rows are read.
	 */
	public static DirResult GFMListDir(String Container, boolean Synced) {
		try {
			GladFileMgr gfm = GladFileMgr.GetFileMgr();
			DirResult result = gfm.ListDir(Container, Synced);
			gfm.Release();
			return result;
		}
		catch (Exception ex) {
			Log.i("GladFileMgr", "Exception " + ex.getMessage());
			return null;
		}		
	}
	
	public static boolean GFMRefreshDir(String Container) {
		try {
			GladFileMgr gfm = GladFileMgr.GetFileMgr();
			boolean ok = gfm.RefreshDir(Container);
			gfm.Release();
			return ok;
		}
		catch (Exception ex) {
			Log.i("GladFileMgr", "Exception " + ex.getMessage());
			return false;
		}		
	}
	
	/**
	 * Inserts with an empty AliasLocation and does not check for an existing row, so calling it
	 * twice for one name yields two rows.
	 */
	public static boolean GFMInsertFileItem(String FileName, int State, int Dirty, int Flag, boolean NewTrans, int FileAttr, long FileSize, long ctime) {
		try {
			GladFileMgr gfm = GladFileMgr.GetFileMgr();
						
			//make sure the file name begins with "/"
			String CheckName = FileName;
			if (!CheckName.startsWith("/"))
				CheckName = "/" + CheckName;
			
			boolean ok = gfm.InsertFileItem(CheckName, State, Dirty, Flag, NewTrans, FileAttr, FileSize, ctime, "");
			gfm.Release();
			return ok;			
		}
		catch (Exception ex) {
			Log.i("GladFileMgr", "Exception " + ex.getMessage());
			return false;
		}						
	}
	
	/**
	 * Returns the local cache path when UseCache is set, the local file is non-empty, and the row
	 * is marked cached or dirty. Otherwise it needs network, an API client and no pending upload
	 * before streaming the file to that path. On the no-network and no-client failures the context
	 * still carries the cache path; on the pending-upload failure it does not.
	 */
	public static DownloadResult DownloadFileToCache(String file, long TotalSize, DownloadStatusCallBack StatusCallBack, boolean UseCache) {
		DownloadResult _ret = new DownloadResult();
		String CacheFile = OfflineManager.getLocalFilePathByCloudFullPath(file);

		File f = new File(CacheFile);
		// A zero-length local file never counts as a cache hit and is overwritten by the download.
		if (f != null && f.exists() && f.length() != 0) {
			if (UseCache) {
				FileNode fn = GFMGetFileNode(file);
				// A dirty row is served from the local copy even when it is not flagged as cached,
				// so the download below does not overwrite local edits.
				if (fn != null && (fn.fileinCache || fn.IsDirty)) {
					_ret.setContext(CacheFile);
					_ret.setSuccess(true);
					return _ret;
				}
			}
		}
		
		// The cache path is still returned so callers can fall back to whatever local copy exists.
		if (Connectivity.isConnected(MainActivity.mThisActivity) == false) {
			_ret.setReason("No network");
			_ret.setContext(CacheFile);
			return _ret;
		}
		
		WcfClientLibStorage client = AsyncDir.getClient();
		if (client == null) {
			_ret.setReason("failed to create api client");
			_ret.setContext(CacheFile);
			return _ret;
		}

		try {
			TaskManager tm = new TaskManager(MainActivity.mThisActivity);
			tm.Open();
			// A non-null result means the file is queued for upload, and the download is refused
			// while that is so.
			String fileBeingUpload = tm.IsPendingUpload(file);
			
			tm.Close();
			
			if (fileBeingUpload != null) {
				_ret.setSuccess(false);
				_ret.setReason("File uploading, please try again later.");
				return _ret;
			}
			
			String Uri = client.UserEndPoint;
			
			// GET <endpoint>/storage/u.svc/download.dn?f=<encoded path>
			int index = Uri.indexOf("/namespace");
			// The endpoint is cut just before "/namespace", so "<base>/namespace/..." becomes
			// "<base>". With no "/namespace", indexOf gives -1, substring throws, and the catch
			// below reports the failure.
			Uri = Uri.substring(0, index);
			
			long currentSize = 0;
			// '+' and '#' are swapped for ':' and '|' before URL encoding. For example, "/a+b#c"
			// becomes "/a:b|c" and is then encoded as "%2Fa%3Ab%7Cc".
			Uri += "/storage/u.svc/download.dn?f=" + URLEncoder.encode(file.replace('+', ':').replace('#', '|'), "UTF-8");

			URL url = new URL(Uri);
			HttpURLConnection req = WcfClientLibBase.getHttpConnection(url);
			req.setRequestMethod("GET");
			
			// The session token from the shared client goes in this header on each request.
			req.setRequestProperty("x-glad-token", client.x_glad_token);
			
			// For an error status, HttpURLConnection throws here, before the cache file is opened
			// for writing.
			InputStream in = req.getInputStream();
			FileOutputStream out = new FileOutputStream(new File(CacheFile));

			int readSize = 0;
			byte[] buffer = new byte[1024];
			// read returns -1 at end of stream, which ends the loop. Progress is reported after
			// every chunk of up to 1024 bytes as (total, received so far).
			while ((readSize = in.read(buffer)) > 0) {
				out.write(buffer, 0, readSize);
				currentSize += readSize;
				if (StatusCallBack != null) {
					StatusCallBack.OnDownLoadStatusChanged((int)TotalSize, (int)currentSize);
				}
			}
			out.flush();
			out.close();
			in.close();
			// The cached flag is set only after both streams are closed, so a partial file is
			// never marked as cached.
			_ret.setSuccess(true);
			_ret.setContext(CacheFile);
			
			//mark the file as cached
			GFMUpdateFileInCacheFlag(file, 1, true);		
		} 
		catch (Exception ex) {
			// On an exception the result is rebuilt, so no cache path is set in the context. A
			// cached copy this download has begun to overwrite is no longer marked as cached.
			GFMUpdateFileInCacheFlag(file, 0, true);
			_ret = new DownloadResult();
			_ret.setSuccess(false);
			_ret.setReason(ex.getMessage());
		}
		return _ret;
	}
	
	/**
	 * Each byte is masked to 0..255 before it is split into two nibbles. For example, byte -89
	 * becomes 167, which gives hexArray[10]='A' and hexArray[7]='7', so "A7". An empty array gives
	 * "".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Creates the parent directories of mDBName, then opens or creates the database and its
	 * schema. An open failure leaves mDB null, which GetFileMgr treats as failure.
	 */
	void Initialize(String DBName) {
		try {
			// A failure of mkdirs is ignored here, and the open below then reports the problem.
			int index = mDBName.lastIndexOf('/');
			if (index != -1) {
				String d = mDBName.substring(0, index);
				File f = new File(d);
				f.mkdirs();
			}
		}
		catch (Exception ex) {			
		}
		
		try {			
			mDB = SQLiteDatabase.openOrCreateDatabase(mDBName, null);
			if (mDB == null)
				Log.d("GladFileMgr", "Initialize:failed to create db");
			else {
				CreateSchema();
			}
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "Initialize:excep:"  +  ex.getMessage());
		}
	}
	
	/**
	 * Each statement runs in its own try, so an "already exists" error on the table does not stop
	 * the index statements. It returns true only when the schema was already marked created; after
	 * running the statements it sets mCreated and returns false.
	 */
	public boolean CreateSchema () {
		
		if (mCreated) {
			return true;
		}
		
		if (mDB == null) {
			Log.d("GladFileMgr", "CreateSchema:" + mDBName + ", db not opened.");
			return false;
		}
		
		Log.d("GladFileMgr", "CreateSchema:table" + mDBName);
		try {				
			// FileName and Container use NOCASE collation, so the "FileName = ?" and "Container =
			// ?" lookups elsewhere match regardless of letter case. UpdateTick holds the pass
			// version that RefreshDir uses to sweep out stale rows.
			mDB.execSQL("CREATE TABLE FileSysFiles(FileName TEXT COLLATE NOCASE, State INTEGER, " +
						" Dirty INTEGER, Flag INTEGER, UpdateTime Text, " +
						" Uploading INTEGER, ETag INTEGER, " +
						" CreateTime INTEGER,LastUpdate INTEGER, FileAttr INTEGER, FileSize INTEGER, Container TEXT COLLATE NOCASE," +
						"UpdateTick INTEGER, CloudSize INTEGER, Offline Integer, FileInCache Integer, Attribute INTEGER, SPVendorData Text, AliasLocation TEXT)");
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "CreateSchema:excep:"  + mDBName + "," + ex.getMessage());
		}
	
		try {				
			mDB.execSQL("CREATE INDEX IndexName ON FileSysFiles(FileName)");		
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "CreateSchema:excep:"  + mDBName + "," + ex.getMessage());
		}
		
		try {		
			mDB.execSQL("CREATE INDEX IndexContainer ON FileSysFiles(Container)");
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "CreateSchema:excep:"  + mDBName + "," + ex.getMessage());
		}
		
		mCreated = true;
		return false;		
		
	}
	
	/**
	 * Must be called once per GetFileMgr result. The instance is not usable for queries
	 * afterwards.
	 */
	public void Release() {
		if (mDB != null)
			mDB.close();
	}
	
	/**
	 * Uses raw SQL with no rollback path, and EndTrans commits. SQLite rejects a nested BEGIN,
	 * which is why inner calls made while a transaction is open pass NewTrans as false.
	 */
	public boolean BeginTrans() {
		try {
			if (mDB != null) {
				mDB.execSQL("BEGIN TRANSACTION;");
				return true;
			}
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "Begin Trans:excep:"  + ex.getMessage());
		}
				
		return false;
	}
	
	/**
	 * In SQLite, END TRANSACTION commits everything since BeginTrans, including writes whose own
	 * call reported failure.
	 */
	public boolean EndTrans() {
		try {
			if (mDB != null) {
				mDB.execSQL("END TRANSACTION;");
				return true;
			}
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "EndTrans:excep:"  + ex.getMessage());
		}
				
		return false;		
	}
	
	/**
	 * Container is the prefix of the name up to and including the last slash. For example,
	 * "/docs/a.txt" gives "/docs/", "/a.txt" gives "/", and a name with no slash gives "/". A
	 * ctime of 0 becomes the current time in milliseconds and is stored as both CreateTime and
	 * LastUpdate. Returns true when the insert produced a row.
	 */
	public boolean InsertFileItem(String FileName, int State, int Dirty, int Flag, boolean NewTrans, int FileAttr, long FileSize, long ctime, String AliasLocation) {
		boolean Ret = false;
		if (NewTrans)
			BeginTrans();
		
		try {
			if  (mDB == null)
				return false;
			
			int index = FileName.lastIndexOf('/');
			String Container = "/";
			if (index != -1)
				Container = FileName.substring(0, index + 1);
			
			if (ctime == 0) {
				Date date = new Date();
				ctime = date.getTime();
			}
			
			Log.d("GladFileMgr", "InsertFileItem:" + FileName + "," +  Container + "," +  FileSize);
			ContentValues cv = new ContentValues();
			
			cv.put("FileName", FileName);
			cv.put("State", State);
			cv.put("Dirty", Dirty);
			cv.put("Flag", Flag);
			cv.put("FileAttr", FileAttr);
			cv.put("FileSize", FileSize);
			cv.put("Container", Container);
			cv.put("CreateTime", ctime);
			cv.put("LastUpdate", ctime);
			cv.put("AliasLocation", AliasLocation);
			
			if (-1 != mDB.insert("FileSysFiles", null, cv))
				Ret = true;
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "InsertFileItem:excep:" + FileName + "," +  ex.getMessage());
		}
		
		if (NewTrans) 
			EndTrans();		
		
		return Ret;
	}
	
	/**
	 * Matches rows by FileName, case-insensitively, and returns true when at least one row
	 * changed. A null SPVendorData leaves that column as it was. UpdateTick is set to Version, and
	 * RefreshDir relies on that for its sweep.
	 */
	public boolean UpdateFileItem(String FileName, long CreateTime, long LastUpdateTime, int FileAttr, long FileSize, boolean NewTrans, long Version, int Attribute, String SPVendorData) {
		boolean Ret = false;
		if (NewTrans)
			BeginTrans();
		
		try {
			if  (mDB == null)
				return false;
			
			Log.d("GladFileMgr", "UpdateFileItem:" + FileName + "," +  FileSize);
			ContentValues cv = new ContentValues();
			
			cv.put("FileAttr", FileAttr);
			cv.put("FileSize", FileSize);
			cv.put("CreateTime", CreateTime);
			cv.put("LastUpdate", LastUpdateTime);	
			
			cv.put("Attribute", Attribute);
			if (SPVendorData != null)
				cv.put("SPVendorData", SPVendorData);
			

			cv.put("UpdateTick", Version);
						
			if (mDB.update("FileSysFiles", cv, "FileName=?", new String[] {FileName}) != 0)
				Ret = true;
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "UpdateFileItem:" + FileName + "," +  ex.getMessage());
		}
		
		if (NewTrans) 
			EndTrans();		
		
		return Ret;		
	}
	
	/**
	 * Returns false when no row matches the normalized name, so the flag is never set on a file
	 * the table does not know.
	 */
	public boolean UpdateFileInCacheFlag(String FileName, int FileInCache, boolean NewTrans) {
		boolean Ret = false;
		if (NewTrans)
			BeginTrans();
		
		try {
			if  (mDB == null)
				return false;
			
			//make sure the file name begins with "/"
			if (!FileName.startsWith("/"))
				FileName = "/" + FileName;
				
			Log.d("GladFileMgr", "UpdateFileInCacheFlag:" + FileName + "," +  FileInCache);
			
			ContentValues cv = new ContentValues();
			cv.put("FileInCache", FileInCache);
			if (mDB.update("FileSysFiles", cv, "FileName=?", new String[] {FileName}) != 0)
				Ret = true;
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "FileInCache:" + FileName + "," +  ex.getMessage());
		}
		
		if (NewTrans) 
			EndTrans();		
		
		return Ret;
	}
	
	/**
	 * Same pattern as UpdateFileInCacheFlag, but for the Dirty column. A dirty row is served from
	 * cache by DownloadFileToCache.
	 */
	public boolean UpdateFileDirtyFlag(String FileName, int Dirty, boolean NewTrans) {
		boolean Ret = false;
		if (NewTrans)
			BeginTrans();
		
		try {
			if  (mDB == null)
				return false;
			
			//make sure the file name begins with "/"
			if (!FileName.startsWith("/"))
				FileName = "/" + FileName;
			
			Log.d("GladFileMgr", "UpdateFileDirtyFlag:" + FileName + "," +  Dirty);
			
			ContentValues cv = new ContentValues();
			cv.put("Dirty", Dirty);
			if (mDB.update("FileSysFiles", cv, "FileName=?", new String[] {FileName}) != 0)
				Ret = true;
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "UpdateFileDirtyFlag:" + FileName + "," +  ex.getMessage());
		}
		
		if (NewTrans) 
			EndTrans();		
		
		return Ret;
	}
	
	/**
	 * Updates the Offline column, and after the transaction closes, queues a "CacheGet" task
	 * whenever a row changed, whether the flag was set or cleared.
	 */
	public boolean UpdateItemOfflineFlag(String FileName, int OfflineFlag, boolean NewTrans) {
		boolean Ret = false;
		if (NewTrans)
			BeginTrans();
		
		try {
			if  (mDB == null)
				return false;
			
			//make sure the file name begins with "/"
			if (!FileName.startsWith("/"))
				FileName = "/" + FileName;
						
			Log.d("GladFileMgr", "UpdateItemOfflineFlag:" + FileName + "," +  OfflineFlag);
			
			ContentValues cv = new ContentValues();
			cv.put("Offline", OfflineFlag);
			if (mDB.update("FileSysFiles", cv, "FileName=?", new String[] {FileName}) != 0)
				Ret = true;
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "UpdateItemOfflineFlag:" + FileName + "," +  ex.getMessage());
		}
		
		if (NewTrans) {
			EndTrans();		
		}
		
		if (Ret) {
			TaskManager.TMAddTask("CacheGet", FileName, null, null, 0);
		}
			
		
		return Ret;
	}
	
	/**
	 * Returns the first row with this name, or null when there is none, the database is closed, or
	 * a query fails.
	 */
	public FileNode GetFileNode(String FileName) {
		try {
			//make sure the file name begins with "/"
			if (!FileName.startsWith("/"))
				FileName = "/" + FileName;
			
			Log.d("GladFileMgr", "GetFileNode:" + FileName);
			if  (mDB == null) {
				Log.d("GladFileMgr", "GetFileNode:db not opened:" + FileName);
				return null;
			}
			
			Cursor c = mDB.rawQuery("SELECT * FROM FileSysFiles WHERE FileName = ?", new String[] {FileName});

			if (c.moveToNext()) {
				FileNode fn = GetFileNodeFromCursor(c);
				c.close();
				return fn;
			}
			
			if (c != null)
				c.close();

		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "GetFileNode:" + FileName + "," + ex.getMessage());
		}
		
		return null;
	}
	
	/**
	 * A missing row is first inserted with State, Dirty and Flag set to 0, and the update then
	 * runs in every case. That update sets the times, attributes, vendor data and UpdateTick.
	 * Dirty, Offline, FileInCache and AliasLocation on an existing row are untouched, because the
	 * update does not include them.
	 */
	public boolean AddOrUpdateFileItem(String FileName, long CreateTime, long LastUpdateTime, int FileAttr, long FileSize,
			boolean NewTrans, long Version, int Attribute, String SPVendorData, String AliasLocation) {
		boolean Ret = false;	
		if (NewTrans)
			BeginTrans();

		try {
			FileNode fn = GetFileNode(FileName);
			if (fn == null) {
				if (InsertFileItem(FileName, 0, 0, 0, false, FileAttr, FileSize, LastUpdateTime, AliasLocation) == false) {
					if (NewTrans)
						EndTrans();
					return false;
				}
			}
			
			Ret = UpdateFileItem(FileName, CreateTime, LastUpdateTime, FileAttr, FileSize, false, Version, Attribute, SPVendorData);
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "AddOrUpdateFileItem:excep:" + FileName + "," +  ex.getMessage());
		}
		
		if (NewTrans)
			EndTrans();
		return Ret;
		
	}
	
	/**
	 * Without a database, the cloud listing is returned directly. Otherwise rows are read locally
	 * after an optional refresh; an empty result triggers one more RefreshDir, whose failure
	 * reason becomes the DirResult reason. For example, with Synced false and no rows, RefreshDir
	 * runs once and the rows are then read again.
	 */
	public DirResult ListDir(String Container, boolean Synced) {
		mLastResult = "";
		DirResult dr = new DirResult();
		
		try {
			
			if  (mDB == null) {
				Log.d("GladFileMgr", "ListDir: not opened:" + Container);
				
				dr = ListDirFromCloud(Container);
			}
			else {
				boolean refresh = Synced;
				// A container path that includes this fixed identifier is always refreshed from
				// the cloud, whatever Synced says.
				if (Container.contains("4A1ADDAD-93CF-4F43-A7F3-D1036A522665"))
					refresh = true;
				Log.d("GladFileMgr", "ListDir:" + Container);
				
				if (refresh) {
					Log.d("GladFileMgr", "ListDir, synced:" + Container);
					
					RefreshDir(Container);
				}
				
				ArrayList<FileNode> Contents = ListDirFromDB(Container);
				if (Contents == null || Contents.size() == 0) {
					Log.d("GladFileMgr", "ListDir, no content:" + Container);
					if (RefreshDir(Container) == false) {
						dr.setSuccess(false);
						dr.setReason(mLastResult);
						return dr;
					}
					
					Contents = ListDirFromDB(Container);					
				}
				
				if (Contents != null) {
					dr.setSuccess(true);	
					dr.setContents(Contents);
				}
				else {					
					dr.setSuccess(false);
					dr.setReason("Failed to list directory from db");
				}
			}
		}
		catch (Exception ex) {
			dr = new DirResult();
			dr.setSuccess(false);
			dr.setReason(ex.getMessage());			
		}
		
		return dr;

	}
	
	/**
	 * Reads ltoken and lendpoint from settings and builds a new storage client on each call. If
	 * either setting is missing, it fails with the reason "SESSION_TOKEN_EXPIRED" and sets
	 * mLastResult. RefreshDir treats a null result from JsonDir as an unknown error.
	 */
	public DirResult ListDirFromCloud(String Container) {
		GladSettings cloudSettings = new GladSettings();

		String token = cloudSettings.GetSetting("ltoken");
		String Uri = cloudSettings.GetSetting("lendpoint");
		cloudSettings.Close();

		DirResult result = null;
		
		if (token == null || Uri == null) {
			result = new DirResult();
			result.setSuccess(false);
			result.setReason("SESSION_TOKEN_EXPIRED");
			
			Log.d("GladFileMgr", "RefreshDir:" + Container + ",no token");
			mLastResult = "No Token";
		}
		else {

			WcfClientLibStorage client = new WcfClientLibStorage(
					null, token, null);
			client.setUserEndPoint(Uri);
			result = client.JsonDir(Container);
		}
		
		return result;
	}
	
	public ArrayList<FileNode> ListDirFromDB(String Container) {
		try {
			ArrayList<FileNode> Contents = new ArrayList<FileNode>();
			// The container is brought to its stored form, with a trailing and a leading slash.
			// For example, "docs" becomes "docs/" and then "/docs/", while "" and "/" both become
			// "/".
			if (!Container.isEmpty() && !Container.equalsIgnoreCase("/"))
				Container += "/";
			else
				Container = "/";
			
			
			//add "/" at the beginning if missed
			if (!Container.startsWith("/"))
				Container = "/" + Container;
			
			Log.d("GladFileMgr", "ListDirFromDB:" + Container);
			
			//execute query to populate items to the list.
			Cursor c = mDB.rawQuery("SELECT * FROM FileSysFiles WHERE Container = ? ORDER BY FileAttr Desc", new String[] {Container});
			if (c != null) {
				while (c.moveToNext()) {
					FileNode fn = GetFileNodeFromCursor(c);
					if (fn != null) {
						//don't list the special folders
						if (fn.Key.compareToIgnoreCase("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8") == 0)
							continue;
						if (fn.Key.compareToIgnoreCase("43811DCD-8C5A-4EF9-B903-2EEA9CE88487") == 0)
							continue;
						
						Contents.add(fn);
					}
				}		
				
				c.close();			
				// Returns an empty list when nothing matches. Null comes back only on an
				// exception.
				return Contents;
			}
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "ListDirFromDB:" + Container + "," + ex.getMessage());
		}
		
		return null;
	}
	
	public ArrayList<FileNode> ListAllOfflineItems() {
		try {
			ArrayList<FileNode> Contents = new ArrayList<FileNode>();

			Log.d("GladFileMgr", "ListAllOfflineItems");
			
			//execute query to populate items to the list.
			Cursor c = mDB.rawQuery("SELECT * FROM FileSysFiles WHERE Offline = ?", new String[] {"1"});
			if (c != null) {
				while (c.moveToNext()) {
					FileNode fn = GetFileNodeFromCursor(c);
					if (fn != null) {
						Contents.add(fn);
					}
				}		
				
				c.close();					
				return Contents;
			}
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "ListAllOfflineItems:," + ex.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Fails before any database write when there is no network or the cloud listing fails, leaving
	 * the reason in mLastResult. Otherwise every entry is upserted, and stale rows of the
	 * container are deleted, inside one transaction.
	 */
	public boolean RefreshDir(String Container) {	
		mLastResult = "";
		//first determine the current connection status;
		if (Connectivity.isConnected(MainActivity.mThisActivity) == false)  {
			mLastResult = "No network";
			return false;
		}
		
		// try to get the directory list,
		DirResult dr = ListDirFromCloud(Container);			
		
		if (dr == null){
			mLastResult = "Unknown error";
			Log.d("GladFileMgr", "RefreshDir:" + Container + ",unknown reason");
	
			return false;
		}
		
		if (dr.isSuccess() == false) {
			mLastResult = dr.getReason();
			Log.d("GladFileMgr", "RefreshDir:" + Container + "," + mLastResult);
		
			return false;
		}
		
		//now dump the list to the local database
		long Version = new Date().getTime();
		BeginTrans();
		
		for (int i = 0; i < dr.Contents.size(); i++) {
			try {
				FileNode fn = dr.Contents.get(i);
				int Attr = fn.getAttribute();
				int FolderFlag = 0;
				if (fn.IsFolder)
					FolderFlag = 1;
				String FileName;
				
				// For a file "a.txt", the container "" or "/" gives "/a.txt", "/docs" gives
				// "/docs/a.txt", and "docs" gives "/docs/a.txt".
				if (Container.isEmpty() || Container.equalsIgnoreCase("/")) {
					FileName = "/" + fn.Key;
				}
				else if (Container.startsWith("/"))
					FileName = Container + "/" + fn.Key;
				else
					FileName = "/" + Container + "/" + fn.Key;
								
				// LastModified is parsed as UTC in the "yyyy-MM-dd HH:mm:ss" form. If parsing
				// fails, the current time is used for both times.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = new Date();
				long d = date.getTime();//init to default value
				try {
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					date = formatter.parse(fn.LastModified);
					d = date.getTime();
				}
				catch (Exception ex) {					
				}
				
				// The folder flag is stored in FileAttr, which GetFileNodeFromCursor maps back to
				// IsFolder. An entry that throws is not stamped with Version, so an existing row
				// for it is removed by the sweep below.
				AddOrUpdateFileItem(FileName, d, d, FolderFlag, fn.getSize(), false, Version, Attr, fn.SPVendorData, fn.AliasLocation);
			}
			catch (Exception ex) {				
			}
		}

		
		// Must equal the Container value that InsertFileItem derives from the names above. For
		// example, "docs" gives "/docs/", which matches the container of "/docs/a.txt".
		String CheckName;
		if (Container.isEmpty() || Container.equalsIgnoreCase("/")) {
			CheckName = "/";
		}
		else if (Container.startsWith("/")) {
			CheckName = Container;
			if(!CheckName.endsWith("/"))//ensure "/" terminates the file container
				CheckName += "/";
		}
		else {
			CheckName = "/" + Container;
			if(!CheckName.endsWith("/"))//ensure "/" terminates the file container
				CheckName += "/";
		}
		
		// remove items of this container that were not refreshed in this pass
		Log.d("GladFileMgr", "RefreshDir:reset:" + CheckName);
		// The version is bound as text, and INTEGER affinity makes the comparison numeric. Only
		// direct children of this container are matched, so rows of subfolders are not touched.
		mDB.delete("FileSysFiles", "UpdateTick<>? AND Container=?", new String[] {"" + Version, CheckName});
		
		// Commits all the upserts and the delete together.
		EndTrans();
		
		return true;
	}
	
	/**
	 * Formats epoch milliseconds in UTC with a literal "Z" appended, which gives the LastModified
	 * string of a FileNode.
	 */
	private String getDateStr(long ctime) {
	    Date date=new Date(ctime);
	    SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
	    TimeZone utc = TimeZone.getTimeZone("UTC");
	    sdf.setTimeZone(utc);
	    return sdf.format(date);
	}
	
	/**
	 * Maps one row to a FileNode by column name and returns null on any exception, which the
	 * listing methods skip. Key is the last path segment, for example "a.txt" from "/docs/a.txt".
	 */
	private FileNode GetFileNodeFromCursor(Cursor c) {
		try {
			FileNode fn = new FileNode();
			
			String Value = c.getString(c.getColumnIndex("FileName"));
			fn.cloudFullPath = Value;
			
			int index = Value.lastIndexOf('/');
			if (index == -1)
				fn.Key = Value;
			else {
				fn.Key = Value.substring(index + 1);
			}
			
			long LastUpdateTime = c.getLong(c.getColumnIndex("LastUpdate"));
			String DateStr = getDateStr(LastUpdateTime);
			fn.setLastModified(DateStr);
			
			int FileAttr = c.getInt(c.getColumnIndex("FileAttr"));
			// Only FileAttr 1 marks a folder, and any other value leaves the node's default.
			if (FileAttr == 1)
				fn.setIsFolder(true);
			
			fn.setSize(c.getLong(c.getColumnIndex("FileSize")));
			
			int iValue;
			iValue = c.getInt(c.getColumnIndex("Offline"));
			// Offline set to 1 is exposed as isFavorite. This is the same flag that
			// ListAllOfflineItems selects on.
			fn.isFavorite = (iValue == 1);		
			
			iValue = c.getInt(c.getColumnIndex("FileInCache"));
			fn.fileinCache = (iValue == 1);	
			
			iValue = c.getInt(c.getColumnIndex("Attribute"));
			fn.setAttribute(iValue);
			
			Value = c.getString(c.getColumnIndex("SPVendorData"));
			fn.SPVendorData = Value;
			
			iValue = c.getInt(c.getColumnIndex("Dirty"));
			fn.IsDirty = iValue == 1;
			
			// The ETag is derived from the formatted LastModified string, so it changes along with
			// the stored LastUpdate value.
			fn.ETag = "" + fn.getLastModified().hashCode();
			
			Value = c.getString(c.getColumnIndex("AliasLocation"));
			// A non-empty AliasLocation replaces cloudFullPath, with a leading slash added. Key
			// still comes from FileName.
			if (Value != null && Value.equalsIgnoreCase("") == false) {
				fn.HasAliasLocation = true;
				if (Value.startsWith("/"))
					fn.cloudFullPath = Value;
				else
					fn.cloudFullPath = "/" + Value;
			}
			
			return fn;
		}
		catch (Exception ex) {
			Log.d("GladFileMgr", "GetFileNodeFromCursor:excep:" + ex.getMessage());
		}
		
		return null;		
	}
	
	/**
	 * The root is cached only once the directory exists, so a failed mkdirs is retried on the next
	 * call. Only the state "mounted" counts as usable ("unmounted" and "mounted_ro" do not), and
	 * other states fall back to the activity's cache dir when one exists.
	 */
	public static String GetConfigRoot() {
		String NewRoot;
		if (m_ConfigRoot != null)
			return m_ConfigRoot;
		
		File externalDir = Environment.getExternalStorageDirectory();

		String state = Environment.getExternalStorageState();
		boolean goodExternalStorage = (state != null && state.equals(Environment.MEDIA_MOUNTED));
		// When storage is not mounted and no activity exists, the external directory is still
		// used.
		if (goodExternalStorage == false && MainActivity.mThisActivity != null)
			externalDir = MainActivity.mThisActivity.getCacheDir();	

		NewRoot = externalDir + "/" + MainActivity.configStore;
		File f1 = new File(NewRoot);
		if (f1.exists() == false)
			f1.mkdirs();
		
		if (f1.exists()) {
			m_ConfigRoot = NewRoot;
		}
		
		// The path is returned even when it could not be created, and Initialize then tries mkdirs
		// on it again.
		return NewRoot;
	}

}
