/*
 * Maps cloud paths onto local files under one cache root folder and builds that root on demand.
 * getDalrenexRootCacheFolder picks the public Downloads directory when external storage is
 * mounted, otherwise the activity's cache directory, and appends "gcachedir". It stores the path
 * in a static field once the directory exists. The path helpers join that root with a cloud path,
 * and the full-path variants also create the parent directories. clearEverything removes the whole
 * tree, and setCanonicalUserName keeps a filtered name as per-instance state.
 */
package com.dalrenex.client;

import android.os.Environment;
import android.util.Log;

import com.dalrenex.cloud.MainActivity;

import java.io.File;

public class OfflineManager  extends WcfClientLibBase
{
	public static final String OfflineMetaDir = ".keep";
	public static final String FileCacheMetaDir = ".fcache";
	public static final String DirCacheMetaDir = ".dcache";
	
    /**
     * Starts empty; only setCanonicalUserName writes it, and a null argument leaves the current
     * value untouched.
     */
    private String canonicalUserName = "";
    
    // keeps only ASCII letters and digits, up to 11 characters
    public void setCanonicalUserName(String name)
    {
    	if (name == null)
    		return;
    	
    	String output = "";
    	char c = 0;
    	for (int i = 0; i < name.length(); i++)
    	{
    		c = name.charAt(i);
    		if ( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
    		{
    			output += Character.toString(c);
    			// The length check runs after each append, so the loop stops at exactly 11 kept
    			// characters: "a.b-c1234567890z" gives "abc12345678".
    			if (output.length() > 10)
    				break;
    		}
    	}//for
    	
    	canonicalUserName = output;
    }
    
	/**
	 * Shared by every caller; stays null until a call finds the directory really present, so later
	 * calls skip all storage checks.
	 */
	static String m_DalrenexRootCacheFolder = null;	
	public static String getDalrenexRootCacheFolder()
	{
		if (m_DalrenexRootCacheFolder != null)
			return m_DalrenexRootCacheFolder;
		
		File downloadDir = null;
		
		boolean goodExternalStorage = false;
		String externalStorageState = Environment.getExternalStorageState();
		//extenal storage is available
		if (externalStorageState != null && externalStorageState.equals(Environment.MEDIA_MOUNTED))
			goodExternalStorage = true;		
		
		if (!goodExternalStorage)
		{
			// Without mounted external storage, the app cache directory is preferred; Downloads is
			// used only when no activity instance is registered.
			if (MainActivity.mThisActivity != null)
				downloadDir = MainActivity.mThisActivity.getCacheDir();
			else
				downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		}
		else
			downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);


		String fullDir = downloadDir.getPath() + "/gcachedir";		
		
	    boolean success = true;
	    File fullDirF = new File(fullDir);
	    if (!fullDirF.exists())		
	    	success = fullDirF.mkdir();
	    
	    // A failed single-level mkdir is retried with mkdirs, which also creates missing parent
	    // directories.
	    if (!success)
	    {
	    	if (!fullDirF.isDirectory())
	    		fullDirF.mkdirs();
	    }	  
	    
	    // only cache the folder once it really exists
	    if (fullDirF.isDirectory())
	    	m_DalrenexRootCacheFolder = fullDir;
				
		
		// The path is returned even if creation failed; it is then not cached, so the next call
		// tries again.
		return fullDir;
	}
	
    /**
     * Children are deleted depth-first before their directory, because File.delete only removes
     * empty directories; each delete's boolean result is ignored.
     */
    static void clearDalrenexCacheFolder(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
            	clearDalrenexCacheFolder(child);
        
        fileOrDirectory.delete();
    }	
    
    
    //
    // Recursively delete everything
    //
    public static boolean clearEverything()
    {
    	// The root directory itself is deleted along with its contents, and any exception during
    	// the walk is reported as false.
    	String rootFolder = OfflineManager.getDalrenexRootCacheFolder();
    	File rootFolderF = new File(rootFolder);
    	try
    	{
        	OfflineManager.clearDalrenexCacheFolder(rootFolderF);
        	return true;    		
    	}
    	catch (Exception ex)
    	{
    		return false;
    	}
    	
    }
	                        
    public static String getLocalFilePathByCloudPath(String currentDir, String key)
    {
    	String cloudName;
    	// Example: currentDir "docs" and key "a.txt" give root/docs/a.txt; a null or empty
    	// currentDir gives root/a.txt. No directories are created here.
    	if (currentDir == null || currentDir.length() == 0)
    		cloudName = key;
    	else
    		cloudName = String.format("%s/%s", currentDir, key);
    	
    	String documentsDirectory = getDalrenexRootCacheFolder();
    	
	    return String.format("%s/%s", documentsDirectory, cloudName);
    }
    
    public static String getLocalFilePathByCloudFullPath(String cloudName)
    {
    	try
    	{
	    	String documentsDirectory = getDalrenexRootCacheFolder();
		    String localFile;
		    // The leading-slash branch avoids a double slash, so "/docs/a.txt" and "docs/a.txt"
		    // both map to root/docs/a.txt.
		    if (cloudName.startsWith("/"))
		    	localFile = String.format("%s%s", documentsDirectory, cloudName);
		    else
		    	localFile = String.format("%s/%s", documentsDirectory, cloudName);		    
		    // The parent is everything before the last slash; it is created so callers can open
		    // the file for writing directly. Any exception, such as a null cloudName, yields null.
		    int index = localFile.lastIndexOf('/');
		    File parentDir = new File(localFile.substring(0, index));
		    if (!parentDir.exists())
		    {
		    	parentDir.mkdirs();
		    }
		    return localFile;
    	}
    	catch(Exception ex)
    	{
    		return null;
    	}
    }    

    public static String getLocalFileContainerByCloudFullPath(String cloudName)
    {
    	try
    	{
	    	String documentsDirectory = getDalrenexRootCacheFolder();
		    String localFile;
		    if (cloudName.startsWith("/"))
		    	localFile = String.format("%s%s", documentsDirectory, cloudName);
		    else
		    	localFile = String.format("%s/%s", documentsDirectory, cloudName);		    
		    int index = localFile.lastIndexOf('/');
		    File parentDir = new File(localFile.substring(0, index));
		    if (!parentDir.exists())
		    {
		    	parentDir.mkdirs();
		    }
		    
		    // The path is built the same way as in getLocalFilePathByCloudFullPath, but the
		    // absolute path of the containing directory is returned, and both results and errors
		    // are logged under the tag "openin".
		    String path = parentDir.getAbsolutePath();
		    Log.i("openin", "GetContainer - " + path);
		    return path;
    	}
    	catch (Exception e)
    	{
    		Log.i("openin", "GetContainer - " + e.getMessage());
    		return null;
    	}
    } 	 
    
}
