/*
 * Watches the directory that OfflineManager gives for a cloud path's local copy, and queues an
 * upload whenever that one file is written. The constructor resolves the local path and file name
 * from the cloud path; OpenInAction builds the watcher, starts it and passes it to
 * DropFolderService. In onEvent a MODIFY marks the watcher dirty, and a MOVED_TO, or a CLOSE_WRITE
 * after a modify, starts a thread that copies the file to a numbered sibling and adds a SYNCPUT
 * task for that copy. Static hex and file-copy helpers sit alongside.
 */
package com.dalrenex.cloud;

import android.os.FileObserver;
import android.util.Log;

import com.dalrenex.client.OfflineManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileOpenInManager extends android.os.FileObserver {

	String mCloudFullPath;
	String mLocalFullPath;
	String mLocalFileName;
	boolean mDirty;
	boolean mNeedsLock;

	/**
	 * Names one event constant for logging; a value with several bits set, other than ALL_EVENTS,
	 * yields "unknown".
	 */
	public static String FOFlag(int event)
	{
		String ev = "unknown";
		switch (event)
		{
			case FileObserver.ACCESS:
				ev = "ACCESS";
			break;
			
			case FileObserver.MODIFY:
				ev = "MODIFY";
			break;
			
			case FileObserver.ATTRIB:
				ev = "ATTRIB";
			break;
			
			case FileObserver.CLOSE_WRITE:
				ev = "CLOSE_WRITE";
			break;
			
			case FileObserver.CLOSE_NOWRITE:
				ev = "CLOSE_NOWRITE";
			break;
	        
			case FileObserver.OPEN:
				ev = "OPEN";
	        break;

			case FileObserver.MOVED_FROM:
				ev = "MOVE_FROM";
	        break;

			case FileObserver.MOVED_TO:
				ev = "MOVE_TO";
	        break;

			case FileObserver.CREATE:
				ev = "CREATE";
	        break;

			case FileObserver.DELETE:
				ev = "DELETE";
	        break;

			case FileObserver.DELETE_SELF:
				ev = "DELETE_SELF";
	        break;

			case FileObserver.MOVE_SELF:
				ev = "MOVE_SELF";
	        break;

			case FileObserver.ALL_EVENTS:
				ev = "ALL_EVENTS";
	        break;
		}
		
		return ev;
	}
	
	
    /**
     * The mask limits delivered events to MODIFY, CLOSE_WRITE and MOVED_TO. mLocalFileName is the
     * text after the last '/', so "/a/b/doc.txt" gives "doc.txt", the bare-name form FileObserver
     * passes to onEvent; a path with no '/' is kept whole.
     */
    public FileOpenInManager(String cloudfullPath, boolean NeedsLock)
    {
    	super(OfflineManager.getLocalFileContainerByCloudFullPath(cloudfullPath), 
    			FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
        mCloudFullPath = cloudfullPath;
    	mLocalFullPath = OfflineManager.getLocalFilePathByCloudFullPath(cloudfullPath);
    	Log.i("openin", "FileOpenInManager - " + mLocalFullPath);
    	mDirty = false;
    	int droppos = mLocalFullPath.lastIndexOf('/');
    	mLocalFileName = mLocalFullPath.substring(droppos + 1);
    	mNeedsLock = NeedsLock;
    }
    
    /**
     * Writes two lowercase hex digits per byte, padding values below 16 with a zero: bytes 0x0A
     * and 0xFF give "0aff".
     */
    public static String byteArrayToHexString(byte[] bytes)
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < bytes.length; i++)
        {
        	if ((bytes[i] & 0xFF) < 16)
                stringbuffer.append("0");
            stringbuffer.append(Long.toString(bytes[i] & 0xFF, 16));
        }

        return stringbuffer.toString();
    }

    /**
     * Reverse of byteArrayToHexString: each pair of characters forms one byte, the first character
     * as the high nibble, so "0aff" gives 0x0A and 0xFF. The input must have even length.
     */
    public static final byte[] hexStringToByteArray(String s)
    {
        byte bytes[] = new byte[s.length() / 2];
        for(int i = 0; i < s.length();)
        {
        	bytes[i / 2] = (byte)(Character.digit(s.charAt(i++), 16) << 4);
        	byte high = bytes[i / 2];
            bytes[i / 2] = (byte)(high + Character.digit(s.charAt(i++), 16));
        }

        return bytes;
    }
    
    /**
     * Any exception while building or starting the watcher is logged and dropped, and the file
     * then has no watcher.
     */
    public static void OpenInAction(String cloudPath,FileNode fn, boolean NeedsLock)
    {
    	try {
    		Log.i("openin", "FileOpenInManager OpenInAction - " + cloudPath);
    		FileOpenInManager fo = new FileOpenInManager(cloudPath,NeedsLock);
        	fo.startWatching();
        	DropFolderService.addFileUnderMonitor(fo);
    	}catch(Exception ex)
    	{
    		Log.i("openin", "FileOpenInManager OpenInAction Exception - " + ex.getMessage());    		
    	}
    }    
    
    /**
     * Returns true only when the source exists and the target's length after copying equals the
     * source length taken before it; a missing source or any exception returns false, and onEvent
     * then deletes the target.
     */
    public static boolean copyFile(String oldPath, String newPath) { 
        boolean successFlag=false;
        try { 
            int byteread = 0; 
            File oldfile = new File(oldPath); 
            File newfile = new File(newPath);
            long oldSize = oldfile.length();
            
            if (oldfile.exists()) { //文件存在时 
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件 
                     FileOutputStream fs = new FileOutputStream(newPath)) { 
                    byte[] buffer=new byte[1024]; 
                    while ( (byteread = inStream.read(buffer)) != -1) { 
                        fs.write(buffer, 0, byteread); 
                    } 
                    long newSize = newfile.length();
                    if(oldSize==newSize) {
                    	successFlag=true;
                    }
                }
            }
        } catch (Exception e) { 
        } 
        return successFlag;
    }
    
	/**
	 * Shared by all watchers and bumped under the class lock, so concurrent uploads get distinct
	 * suffixes .t1, .t2 and so on.
	 */
	private static int tempCount = 1;
	
    @Override
    public void onEvent(int event, String path) 
    {
    	if(mLocalFullPath == null)
    		return;
    	// Other files in the same directory also raise events; only an exact name match goes on.
    	if(mLocalFileName.compareTo(path) != 0)
    	{
    		Log.d("openin", FOFlag(event) + ": onEvent(not my file): " + event + "," + path + "," + mLocalFullPath);
    		return;
    	}
        Log.d("openin", FOFlag(event) + ": onEvent: " + event + "," + path + "," + mLocalFullPath);
        
        // When locking was requested, every event on the watched file refreshes the lock through
        // LockMgr, before the event type is examined.
        if(mNeedsLock)
        {
        	LockMgr.mLockMgr.Touch(mCloudFullPath);
        }
        
        if (event == FileObserver.OPEN 
        		|| event == FileObserver.ACCESS 
        		|| event == FileObserver.CLOSE_NOWRITE)
        {
       
        }
        else if(event == FileObserver.MODIFY)
        {
        	this.mDirty = true;
        }
        else if (event == FileObserver.MOVED_TO || ((event == FileObserver.CLOSE_WRITE) && mDirty) )       
        {           
            // The copy and task insertion run on a new thread, after a one-second sleep, instead
            // of in the observer callback; any exception there is caught and dropped.
            new Thread() {
			    @Override
			    public void run() {
			    	try
			    	{
				    	Thread.sleep(1000);
				    	
				    	//copy local, issue upload
					    // Uploading a copy means later edits to the original do not change the
					    // queued upload; the task deletes the copy once it succeeds.
					    String newLocalfile;
					    synchronized (FileOpenInManager.class) {
					    	// For /x/a.doc the first upload copy is /x/a.doc.t1.
					    	newLocalfile = mLocalFullPath + ".t" + tempCount;
					    	tempCount++;
					    }
					    boolean copyGood = copyFile(mLocalFullPath, newLocalfile);
					    if(copyGood)
					    {
						    TaskManager tm = new TaskManager(MainActivity.mThisActivity);
						    tm.Open();
						    tm.AddTask("SYNCPUT", mCloudFullPath, newLocalfile, TaskManager.DeleteAfterSucceed, 0);
						    Log.i("openin","savefile "+ mLocalFullPath);
						    tm.Close();			    
					    }
					    else
					    {
					    	// A failed or short copy removes whatever target file was created, so
					    	// no numbered copy is left behind.
					    	File f = new File(newLocalfile); 
					    	f.delete();				    	
					    }
			    	}
			    	catch(Exception ex)
			    	{
			    	}
			    }
            }.start();         
        }  
    }
}
