/*
 * Stores string name/value pairs in a SQLite table GSettings inside a database file under a config
 * root directory, and provides file helpers that copy, move and recursively delete folders.
 * GetConfigRoot picks external storage when it is mounted, otherwise the activity's cache
 * directory, appends MainActivity.configStore, creates that directory and caches the path in a
 * static field. Each constructor builds a database path under that root and calls Initialize,
 * which opens the file and creates the table and index once per database name per process, as
 * tracked in the static mTableCreated map shared by all instances. SetSettings tries an update
 * first and falls back to an insert. WipeDevice deletes the whole root and clears mTableCreated so
 * the tables are created again on the next open.
 */
package com.dalrenex.cloud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.dalrenex.client.OfflineManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GladSettings
{
	/**
	 * Stays null when opening failed; every accessor checks it and then returns false or null.
	 */
	SQLiteDatabase mDB = null;
	String mDBName = null;

	public GladSettings(){
		mDBName = GetConfigRoot() + "/settings.db";
		Log.i("DBName", "Settings:" + mDBName);
		Initialize("settings");
	}

	/**
	 * Keyed by the database name passed to Initialize ("settings" for the default constructor).
	 * The name is recorded before execSQL runs, so an exception there, for example when the table
	 * already exists in the file, still marks it as done.
	 */
	static Map<String, Boolean> mTableCreated = new HashMap<String, Boolean>();

	public GladSettings(String DBName){
		mDBName = GetConfigRoot() + "/" + DBName + ".db";
		Initialize(DBName);
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1; FileOutputStream overwrites an existing
	 * dst. Returns true after a full copy and false on any exception.
	 */
	public static boolean copy(File src, File dst) {  
	    try {  
	        InputStream in = new FileInputStream(src);  
	        OutputStream out = new FileOutputStream(dst);  
	        // Transfer bytes from in to out  
	        byte[] buf = new byte[1024];  
	        int len;  
	        while ((len = in.read(buf)) > 0) {  
	            out.write(buf, 0, len);  
	        }  
	        in.close();  
	        out.close();
	        return true;
	    }catch(Exception ex){
	    	return false;
	    }
	}
	

	
	/**
	 * Each file is copied and then deleted from the source, recursing into subdirectories; the
	 * source directory is deleted last, which succeeds only if it ended up empty.
	 */
	public static boolean MoveFolder(String src, String Dst){
		File f = new File(Dst);
	    File fsrc = new File(src);
		if (!f.exists()){
			f.mkdirs();
		}
 
		boolean ret = true;
		String[] fList = fsrc.list();
		int fListCount = fList.length;
		
		for (int i = 0; i < fListCount; i++){
			File sel = new File (src, fList[i]);
			String NewSrc = src + "/" + fList[i];
			String NewDst = Dst + "/" + fList[i];
			if (sel.isDirectory()){
				MoveFolder(NewSrc, NewDst);
			}
			else{
				File n = new File(NewSrc);
				File d = new File(NewDst);
				if (copy(n, d)){
					// The source is deleted only after a successful copy, so a file whose copy
					// failed stays behind and keeps its source directory from being deleted.
					n.delete();
				}
			}
		}
		fsrc.delete();
		return ret;
	}
	
	private static String m_ConfigRoot = null;
	
	/**
	 * For example, with storage mounted the result is the external storage directory plus "/" plus
	 * configStore.
	 */
	public static String GetConfigRoot(){
		if (m_ConfigRoot != null){
			return m_ConfigRoot;
		}
		else{
			File externalDir = Environment.getExternalStorageDirectory();
		    String state = Environment.getExternalStorageState();
		    // Only "mounted" counts as usable; "unmounted" and "mounted_ro" do not.
		    boolean goodExternalStorage = (state == null) ? false : (state
		                            .equals(Environment.MEDIA_MOUNTED));
		    // When storage is not mounted and no activity exists yet, the external directory is
		    // still used.
		    if (goodExternalStorage == false){
		    	if (MainActivity.mThisActivity != null)
		    		externalDir = MainActivity.mThisActivity.getCacheDir();
		    }
		    String NewRoot = externalDir + "/" + MainActivity.configStore;
		    File f1 = new File(NewRoot);
		    if (!f1.exists()){
		    	f1.mkdirs();
		    }
		    
		    // Cached for the life of the process, so later changes in storage state do not move
		    // the root.
		    m_ConfigRoot = NewRoot;
		    return NewRoot;
		}
	}

	void Initialize(String DBName)
	{
		try {
			//ensure the path
			int index = mDBName.lastIndexOf('/');
			if (index != -1) {
				String d = mDBName.substring(0, index);
				File f = new File(d);
				f.mkdirs();
			}
		} catch (Exception ex) {
		}
		
		try {
			Log.i("DBName", "Settings-1:" + mDBName);

			// Creates the database file if it does not exist.
			mDB = SQLiteDatabase.openOrCreateDatabase(mDBName, null);

			if (mDB != null) {
				synchronized (mTableCreated) {
					if (!mTableCreated.containsKey(DBName)) {
						mTableCreated.put(DBName, true);
						mDB.execSQL("CREATE TABLE GSettings"
								+ "(Name TEXT,   Value TEXT)");
						// The index on Name serves the update, delete and select lookups; it is
						// not unique, so several rows can share a name.
						mDB.execSQL("CREATE INDEX Inde2 ON GSettings (Name)");
						Log.d("settings_db", "Created GSettings " + DBName); 
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	public void Close()
	{
		if (mDB != null)
			mDB.close();
	}

	/**
	 * Inserts without checking for an existing name, so calling it twice gives two rows; insert
	 * returns -1 on error.
	 */
	public boolean AddSettings ( String Name,  String Value )
	{
        boolean bSuccess  = false;
        try{
        	if (mDB != null)
	        {
	        	ContentValues cv = new ContentValues();
				cv.put("Name", Name);
				cv.put("Value", Value);
	
				if (-1 != mDB.insert("GSettings", null, cv)){
					bSuccess = true;
				}
			}
		}catch(Exception ex){
        }
        return bSuccess;
    }

	public boolean UpdateSettings(String Name, String Value)
	{
        boolean bSuccess  = false;
        try{
        	if (mDB != null){
	        	ContentValues cv = new ContentValues();
				cv.put("Value", Value);
				
				// Changes every row with this name; success means at least one row matched.
				int affected = mDB.update("GSettings", cv, "Name = ?", new String[]{Name});
				if (0 != affected){
					bSuccess = true;
				}
			}
		}catch(Exception ex){
        }
       
        return bSuccess;
    }

	/**
	 * For a new name "x" the update matches 0 rows and an insert follows; later calls update that
	 * row in place.
	 */
	public boolean SetSettings ( String Name,  String Value)
	{
        if (this.UpdateSettings(Name, Value)){
        	return true;
        }else{
        	return this.AddSettings(Name,Value);
        }
    }

    public boolean DelSettings( String Name)
	{
        boolean bSuccess  = false;
        try{
        	if (mDB != null){
	        	// Removes every row with this name; false when none matched.
	        	int affected = mDB.delete("GSettings", "Name = ?", new String[]{Name});
				if (0 != affected){
					bSuccess = true;
				}
			}
		}catch(Exception ex){
        }
        return bSuccess;
    }

    /**
     * Returns the Value of the first matching row, or null when no row matches, there is no
     * database, or the query throws.
     */
    public String GetSetting(String Name)
	{
		Cursor c  = null;
        String Value = null;
        
        try {
			if (mDB == null)
				return null;

			c = mDB.rawQuery("SELECT * FROM GSettings WHERE Name = ?",
					new String[] { Name });

			if (c.moveToNext()) {
				Value = c.getString(c.getColumnIndex("Value"));
				c.close();
				return Value;
			}

			if (c != null) {
				c.close();
			}

		} catch (Exception ex) {

		}
        return Value;
    }

    public ArrayList<String> GetSettingNames()
	{
		Cursor c  = null;
        ArrayList<String> Names = new ArrayList<String>();
		try {
			// Null only when there is no database; otherwise the list may be empty, repeats
			// duplicated names, and holds whatever was read before an exception.
			if (mDB == null) {
				return null;
			}

			c = mDB.rawQuery("SELECT * FROM GSettings", null);

			while (c.moveToNext()) {
				String Name = c.getString(c.getColumnIndex("Name"));
				Names.add(Name);
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception ex) {

		}
        return Names;
    }

	/**
	 * Depth first: children go before their directory, and a file that cannot be deleted now is
	 * scheduled with deleteOnExit. The result is true in every case.
	 */
	static boolean RecurDelFolder(String Root){
		File path  = new File( Root );
		boolean success = true;
		String[] fList = path.list();
		if ((fList == null) || (fList.length == 0)){
			//do nothing
		}
		else{
			int fListCount = fList.length;
			for (int i = 0; i < fListCount; i++){
				File sel = new File (path, fList[i]);
				if (sel.isDirectory()){
					RecurDelFolder(sel.getPath());
				}
				else{
					if (!sel.delete()){
						sel.deleteOnExit();
					}
				}
			}
		}
		// A directory can be deleted only once it is empty, which is why this step comes after the
		// loop.
		if (!path.delete()){
			path.deleteOnExit();
		}
		return success;
	}
	
	//WipeDevice - delete all the local files
	public static boolean WipeDevice(){
		try{
			String root = GladSettings.GetConfigRoot();
			RecurDelFolder(root);
			mTableCreated.clear(); // the databases are gone; the next open creates their tables again
			
			OfflineManager.clearEverything();
		}
		catch(Exception ex){
			
		}
		return true;
	}
}
