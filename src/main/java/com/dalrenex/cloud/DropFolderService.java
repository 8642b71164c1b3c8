/*
 * Keeps cloud storage and attached local folders in step by running four worker threads from
 * onCreate until onDestroy sets mDestroyed and interrupts them. Each thread first waits, checking
 * every 30 seconds, until both the "ltoken" and "lendpoint" settings exist. The task thread works
 * through queued TaskManager tasks. The scan thread has every LocalFolder look for cloud changes.
 * The poll thread fetches status and passes file changes through HandleFileChanges to
 * HandleSelfChange or HandleTeamChange, and the command thread answers node requests such as a
 * device wipe. Bound clients use the Messenger to reload or resync the folders that
 * LoadLocalFolders builds from the "LocalFolders" setting.
 */
package com.dalrenex.cloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DropFolderService extends Service
{
    private static final String TAG = "MyService";
    /**
     * Points at the most recently created instance, set in onCreate; the thread loops pass it to
     * Connectivity, and SetEvent takes the notification service and context from it.
     */
    static DropFolderService mainSvc = null;
    /**
     * Generation counter for attached folders: each LoadLocalFolders call raises it, stamps every
     * folder it keeps with the new value, and stops any folder still holding an older one.
     */
    static int mVer = 1;

    /**
     * Static, so it is shared by every instance of the service; it is created on first use by
     * either addFileUnderMonitor or removeFileUnderMonitor, and addFileUnderMonitor keeps at most
     * one entry per mCloudFullPath.
     */
    private static ArrayList<FileOpenInManager> mFilesUnderMonitor = null;

    /**
     * A null argument is ignored. When an entry with the same cloud path already exists, the new
     * watcher is not stored, and this method neither starts nor stops either watcher.
     */
    static public void addFileUnderMonitor(FileOpenInManager fileOpenInManager)
    {
        if (fileOpenInManager == null)
            return;
        Log.i("openin", "DropFolderService addFileUnderMonitor file = " + fileOpenInManager.mLocalFullPath);
        if (mFilesUnderMonitor == null)
            mFilesUnderMonitor = new ArrayList<>();

        // check if this file is already listened
        boolean alreadymonitored = false;
        for (FileOpenInManager m : mFilesUnderMonitor)
        {
            // compareTo returning 0 means exact, case-sensitive equality, so paths that differ
            // only in letter case count as different files.
            if (m.mCloudFullPath.compareTo(fileOpenInManager.mCloudFullPath)==0)
            {
                // found
                alreadymonitored = true;
                break;
            }
        }
        Log.i("openin", "DropFolderService addFileUnderMonitor alreadymonitored=" + alreadymonitored);
        if(!alreadymonitored)
            mFilesUnderMonitor.add(fileOpenInManager);
    }
    /**
     * Removes at most one entry, the first whose cloud path equals the argument exactly; a null
     * path or an unknown path changes nothing.
     */
    static public void removeFileUnderMonitor(String CloudFilePath)
    {
        if (CloudFilePath == null)
            return;
        // A null list means nothing was ever added, so there is nothing to remove; creating the
        // empty list here only lets later calls take the normal path.
        if (mFilesUnderMonitor == null)
        {
            mFilesUnderMonitor = new ArrayList<>();
            return;
        }

        Log.i("openin", "DropFolderService removeFileUnderMonitor file = " + CloudFilePath);

        // find the first monitor for this file
        FileOpenInManager mToRemove = null;
        for (FileOpenInManager m : mFilesUnderMonitor)
        {
            if (m.mCloudFullPath.compareTo(CloudFilePath)==0)
            {
                mToRemove = m;
                break;
            }
        }
        if(mToRemove != null)
        {
            // The watcher is stopped before it leaves the list, so a removed entry no longer
            // reacts to file events.
            mToRemove.stopWatching();
            mFilesUnderMonitor.remove(mToRemove);
        }
    }
    /**
     * A non-zero value cuts the task thread's idle wait short; that thread puts it back to 0 when
     * it notices the value, which happens at the next 10-second tick.
     */
    static public int mTaskVer = 0;

    /**
     * Message codes that IncomingHandler reads from msg.what: 1 reloads the attached-folder list,
     * 2 rescans every attached folder.
     */
    static final int MSG_ATTACHFOLDER_CHANGED = 1;
    static final int MSG_ATTACHFOLDER_SYNC = 2;

    ArrayList<Messenger> mClients = new ArrayList<>();
    /**
     * LoadLocalFolders replaces this list as a whole instead of editing it, so readers take a
     * local copy of the reference and iterate one complete list.
     */
    ArrayList <LocalFolder> m_LocalFolders = new ArrayList<LocalFolder>(); 
   
    // for executing
    Thread mTaskThread = null;
    Thread mScanThread = null;
    Thread mCmdThread = null;
    Thread mPollThread = null;
    /** Set at onDestroy: the worker threads leave their loops, and a recreated service starts its own. */
    volatile boolean mDestroyed = false;
    
    @Override
    public void onCreate()
    {        
    	Log.d(TAG, "onCreate");
    	mainSvc = this;    	
    	// The schema is set up before any thread starts, so the task thread's first
    	// ProcessNextTask runs against tables that already exist.
    	TaskManager tm = new TaskManager(this);
    	tm.Open();
    	tm.InitializeSchema();
    	tm.Close();
    	
    	// start the task thread
    	mTaskThread = new Thread(new Runnable()
        {
            public void run()
            {
            	// first wait for token in properties
            	LoadLocalFolders();
            	boolean stop = false;
            	// stop is never set, so this wait ends only when both settings are present or the
            	// service is destroyed.
            	while (!stop && !mDestroyed)
            	{
            		GladSettings gs = new GladSettings();
            		String token = gs.GetSetting("ltoken");
            		String Uri = gs.GetSetting("lendpoint");
            		gs.Close();

            		// Both values must be non-null; an empty string still counts as present.
            		if (token != null && Uri != null)
            			break;
            		try
            		{
            			Thread.sleep(30000);
            		}
            		catch (Exception e)
            		{
            			Log.d("TaskManager", "Wait Exception 1:" + e.getMessage());
            		}
            	}
            	
            	// Each pass waits for a network, honours the Wi-Fi-only setting, processes one
            	// task, idles when there was none and then applies the battery delay. Any
            	// exception, including the interrupt from onDestroy, is logged and the loop checks
            	// mDestroyed again.
            	while (!mDestroyed)
                {
                	try
                	{
                		while(!Connectivity.isConnected(mainSvc))
	                	{
	                		Thread.sleep(30000);           			
	                	}		
                		
                		// if it only syncs on wifi data
                		if (!Connectivity.isConnectedWifi(mainSvc))
                		{
                			GladSettings gs = new GladSettings();
                			String s = gs.GetSetting("syncWifiOnly");
                			boolean syncwifi = false;
                			// Only the text "true", in any letter case, turns on Wi-Fi-only
                			// syncing; a missing setting or any other value allows mobile data.
                			if (s != null && s.compareToIgnoreCase("true") == 0)
                				syncwifi = true;
                			gs.Close();
                			if (syncwifi == true)
                			{
                    			// After 30 seconds, continue goes back to the connectivity check,
                    			// so no task runs over mobile data while the setting is on.
                    			Thread.sleep(30000);
                    			continue;
                			}
                		}
                      		

                		// process one task; if none was processed, wait before the next one
                		TaskManager tm = new TaskManager(DropFolderService.this);
                    	tm.Open();
                   	    boolean r = tm.ProcessNextTask();
                    	tm.Close();  
                    	
                    	
                    	if (r==false)
                    	{
                    		// wait for new task, at most 100 seconds
                    		for (int i=0;i<10;i++)
                    		{
                    			Thread.sleep(10000);
                    			// if there is a new task, process it now
                    			if  (DropFolderService.mTaskVer != 0)
                    			{
                        			DropFolderService.mTaskVer = 0;                    			
                        			break;
                    			}
                    		}
                    	}

                    	// below are BatterySaver option
                    	// when not charging and battery is low, reduce speed
                    	if(MainActivity.androidIsCharging == false)
                    	{
                        	Log.d("TaskManager", "drop thread:  NOT androidIsCharging");
                    		
	                    	//reduce sync speed
	                    	if(MainActivity.androidBatteryLevel < 50)
	                			Thread.sleep(180000);
	                    	else if(MainActivity.androidBatteryLevel < 80)
	                			Thread.sleep(60000);
	                    	else if(MainActivity.androidBatteryLevel < 90)
	                			Thread.sleep(30000);
	                    	else if(MainActivity.androidBatteryLevel < 95)
	                			Thread.sleep(15000);
                    	}
                	}
                	catch (Exception e) 
                	{
                		Log.d("TaskManager", "Wait for task exception:" + e.getMessage());
                	}
                }
            }
        });        
    	

    	
    	mTaskThread.start();
    	
    	// start the scan thread
    	mScanThread = new Thread(new Runnable()
        {
            public void run()
            {
            	// first wait for token in properties
            	boolean stop = false;
            	while (!stop && !mDestroyed)
            	{
            		GladSettings gs = new GladSettings();
            		String token = gs.GetSetting("ltoken");
            		String Uri = gs.GetSetting("lendpoint");
            		gs.Close();

            		if (token != null && Uri != null)
            			break;
            		try
            		{
            			Thread.sleep(30000);
            		}
            		catch (Exception e)
            		{
            			Log.d("TaskManager", "Wait for toke-2:exception:" + e.getMessage());
            		}
            	}            	
            	
            	// The wait runs up to 10 slices of 2 minutes, which is 20 minutes, and leaves
            	// after any slice in which Wi-Fi is connected. On Wi-Fi this gives a scan about
            	// every 2 minutes; on mobile data, about every 20.
            	while (!mDestroyed)
                {
                	try
                	{
                		while(!Connectivity.isConnected(mainSvc))
	                	{
	                		Thread.sleep(30000);           			
	                		continue;
	                	}		
                		for (int i=0;i<10;i++)
                		{
                			Thread.sleep(2*60*1000);
                			if (Connectivity.isConnectedWifi(mainSvc))
                				break;
                		}
                	}
                	catch (Exception e) 
                	{
                		Log.d("TaskManager", "Wait for sync down exception:" + e.getMessage());
                	}          	

            		// This point is also reached after an exception in the wait above. The
            		// mDestroyed check below keeps an interrupted, destroyed service from starting
            		// a scan.
            		Log.d("TaskManager", "Start scan");
            		
            		// start background check
            		ArrayList<LocalFolder> LocalFolders = m_LocalFolders;
            		if(!mDestroyed && LocalFolders != null && LocalFolders.size()!=0)
            		{
            			for (int i=0;i<LocalFolders.size();i++)
            			{
            				LocalFolder f = LocalFolders.get(i);
            				f.ScanForCloudChanges();
            			}
            		}     
                }
            }
        });        
    	

    	
    	mScanThread.start();
    	
    	mPollThread = new Thread(new Runnable()
        {
            public void run()
            {
           	 // Stays null until a login is found; later passes replace it with the saved client
           	 // from AsyncDir whenever one exists.
           	 WcfClientLibStorage client = null;           	           	
           	 try
     		 {
           	 		String deviceName = Build.MODEL;
    		 }
    		 catch (Exception e) 
    		 {
    		 }
           	 GladSettings gs = new  GladSettings();
             // The host id is created once and persisted, under one lock, so this thread, the
             // command thread and the client all report the same id.
             String LocalId = WcfClientLibStorage.GetLocalHostId();
             String LastChangeId = gs.GetSetting("LastChangeId");
             gs.Close();
             // A missing or empty stored id starts polling from "0", a value HandleFileChanges can
             // read with Long.parseLong.
             if(LastChangeId == null || LastChangeId.isEmpty())
            	 LastChangeId = "0";

             // Not stored in settings: it starts at "0" each time the thread starts and afterwards
             // follows the server's mLastConfigChangeVer.
             String LastConfigVer = "0";
            	// first wait for token in properties
            	boolean stop = false;
            	while (!stop && !mDestroyed)
            	{
            		gs = new GladSettings();
            		String token = gs.GetSetting("ltoken");
            		String Uri = gs.GetSetting("lendpoint");
            		gs.Close();

            		if (token == null || Uri == null)
            		{
            			try
                		{
                			Thread.sleep(30000);
                		}
                		catch (Exception e)
                		{
                			Log.d("PollThread", "Wait for toke-2:exception:" + e.getMessage());
                		}
                		continue;            			
            		}
            			
            		// now we have a login
            		client = new WcfClientLibStorage(DropFolderService.this, token, null);
            		client.updateUserEndPoint(Uri);
            		break;
            	}
            	Log.d("PollThread", "login, now starts");
            	// Used until the first successful reply supplies the server's polling interval.
            	long WaitInterval = 15000;;
            	while (!mDestroyed)
                {
                	try
                	{
                		while(!Connectivity.isConnected(mainSvc))
	                	{
	                		Thread.sleep(30000);           			
	                		Log.d("PollThread", "not connectd to main activitiy");
	                		continue;
	                	}
                		// the saved login, when there is one: a new login replaces the session polled
                		// with; after a sign-out or a wipe the old session goes on
                		WcfClientLibStorage saved = AsyncDir.getClient();
                		if (saved != null)
                			client = saved;
                		{
                            // Reports the last handled change id, this device's id and the last
                            // configuration version; a successful reply carries any new file
                            // changes.
                            SysStatusResult nr = client.JsonPollSysStatus(LastChangeId, LocalId, LastConfigVer);
                            if(MainActivity.mThisActivity != null)
        					   MainActivity.mThisActivity.getBatteryStatus();
                            if (nr != null && nr.isSuccess())
                            {
                            	if (nr.mFileChanges != null)
                            	{
                            		// The id is written to settings only after HandleFileChanges
                            		// returns, so if it throws, the next poll asks again from the
                            		// old id and the same changes come back.
                            		LastChangeId = HandleFileChanges(LastChangeId, nr.mCallerId, nr.mFileChanges, LocalId);                            			
                                	gs = new GladSettings();
                                	gs.SetSettings("LastChangeId", LastChangeId);
                                	gs.Close();
                            	}
                            	// A server interval below one second is replaced by 10 seconds,
                            	// not 1: a reply of 500 gives 10000 ms, while 30000 is used as
                            	// sent.
                            	WaitInterval = nr.mPollingInterval;
                            	if (WaitInterval < 1000)
                            		WaitInterval = 10000;
                            	LastConfigVer = nr.mLastConfigChangeVer;
                            }
                            else if (nr == null)
                           		Log.d("PollThread", "null result");
                            else
                            {                                    	
                            	// On a null or failed reply, WaitInterval and LastConfigVer keep
                            	// their previous values.
                            	Log.d("PollThread", "failed:" + nr.getReason());
                            	// An expired session toasts and logs out only when an activity is
                            	// present and it is the saved login (not one already signed out).
                            	// Otherwise polling simply continues.
                            	if (nr.getReason().compareTo("SESSION_TOKEN_EXPIRED") == 0 && saved != null)
                            	{
                            		if(MainActivity.mThisActivity != null)
                            		{
                            			// Toast and ExitIntentLogout touch the UI, so they are
                            			// posted to the activity's UI thread rather than run on
                            			// this worker thread.
                            			MainActivity.mThisActivity.runOnUiThread(new Runnable() 
                            			{
		                        			public void run()
		                        			{
		                        				try
		                            			{
		                        					Toast toast = Toast.makeText(MainActivity.mThisActivity, "Token expired", Toast.LENGTH_LONG);
		                        					toast.show();
		                        					
		                        					MainActivity.mThisActivity.ExitIntentLogout();		                        					
		                            			}		                            			
		                                        catch (Exception e)
		                                        {
		                                        	Log.d("poll", "Ex-1:" + e.getMessage());
		                                        }
		                        			}
                            			});
                            		}
                            	}
                            }
                		}
	                	
                	}
                	catch (Exception e) 
                	{
                		Log.d("PollThread", "Wait for sync down exception:" + e.getMessage());
                	}          	
                	try
                	{
                		// The sleep sits outside the try above, so it also follows a pass that
                		// threw. The interrupt from onDestroy ends it early, and the ignored
                		// exception lets the loop test mDestroyed.
                		Thread.sleep(WaitInterval);                  		
                	}  
                	catch(Exception e)
                	{
                		
                	}
                }
            }
        });        
    	
    	
        
        mPollThread.start();
        
        mCmdThread = new Thread(new Runnable()
        {
            public void run()
            {
           	 WcfClientLibStorage client = null;
        	 // Falls back to "Android" when Build.MODEL cannot be read; the value is sent with
        	 // every node request.
        	 String localhostname = "Android";
        	 try
        	 {
           	 	localhostname = Build.MODEL;
        	 }
        	 catch (Exception e) 
        	 {
        		 
        	 }
           	 GladSettings gs;
           	 String LocalId = WcfClientLibStorage.GetLocalHostId();
             
            	// first wait for token in properties
            	boolean stop = false;
            	while (!stop && !mDestroyed)
            	{
            		gs = new GladSettings();
            		String token = gs.GetSetting("ltoken");
            		String Uri = gs.GetSetting("lendpoint");
            		gs.Close();

            		if (token == null || Uri == null)
            		{
            			try
                		{
                			Thread.sleep(30000);
                		}
                		catch (Exception e)
                		{
                			Log.d("TaskManager", "Wait for toke-2:exception:" + e.getMessage());
                		}
                		continue;            			
            		}
            			
            		// now we have a login
            		client = new WcfClientLibStorage(DropFolderService.this, token, null);
            		client.updateUserEndPoint(Uri);
            		break;
            	}
            	
            	while (!mDestroyed)
                {
                	try
                	{
                		while(!Connectivity.isConnected(mainSvc))
	                	{
                			Thread.sleep(30000);           			
	                		continue;
	                	}
                		WcfClientLibStorage saved = AsyncDir.getClient();
                		if (saved != null)
                			client = saved;
                		{
                            Log.d("TaskManager", "Start cmd");
                            // Sends this device's id and model name. A successful reply names a
                            // command and its id, which JsonNodeResponse echoes back.
                            NodeRequestResult nr = client.JsonNodeRequest(LocalId, localhostname);
                            if(MainActivity.mThisActivity != null)
         					   MainActivity.mThisActivity.getBatteryStatus();
                            if (nr != null && nr.isSuccess())
                            {
                                // WIPEDEVICE is the only command acted on; the reply reports
                                // "Success"/"true" or "Failed"/"false" according to what
                                // GladSettings.WipeDevice returns.
                                if(nr.getCmd().equalsIgnoreCase("WIPEDEVICE"))
                                {
                                    if(GladSettings.WipeDevice())                                    
                                    	client.JsonNodeResponse(LocalId, nr.getCmdId(), "Success", "true");
                                    else
                                    	client.JsonNodeResponse(LocalId, nr.getCmdId(), "Failed", "false");
                                }
                                // After a successful reply, the pause applies only when not
                                // charging; while charging, no pause follows and the next request
                                // is sent at once.
                                if(MainActivity.androidIsCharging == false)
            					{
                                	Log.d("TaskManager", "NOT androidIsCharging");
                                	Thread.sleep(MainActivity.remoteWipeSleepingTime);
                                }
                            }
                            else if(MainActivity.androidIsCharging == true && MainActivity.androidAcCharging == true)
                            {
                            	Log.d("TaskManager", "androidAcCharging");
                            	Thread.sleep(5000);
                            }
                            else if(MainActivity.androidIsCharging == true && MainActivity.androidUsbCharing == true)
                            {
                            	Log.d("TaskManager", "androidUsbCharing");
                            	Thread.sleep(15000);
                            }
                            else if(MainActivity.androidIsCharging == true)
                            {
                            	Log.d("TaskManager", "androidIsCharging");
                            	Thread.sleep(20000);
                            }
                            else
                            {
                            	Log.d("TaskManager", "NOT androidIsCharging");
                            	Thread.sleep(60000);
                            }
                		}
	                	
                	}
                	catch (Exception e) 
                	{
                		Log.d("TaskManager", "Wait for sync down exception:" + e.getMessage());
                	}          	
                }
            }
        });            
        mCmdThread.start();
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {       
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance's onCreate then starts its own set of threads.
        return START_STICKY;
    }


    /**
     * Called from IncomingHandler, so the scans run on the thread that handler belongs to (the
     * thread that created the service) and block it until every folder's ScanForCloudChanges
     * returns.
     */
    public void SyncAttachedFolders()
    {
    	Toast.makeText(this, R.string.syncing_started, Toast.LENGTH_LONG).show();
		ArrayList<LocalFolder> LocalFolders = m_LocalFolders;
		if(LocalFolders != null && LocalFolders.size()!=0)
		{
			for (int i=0;i<LocalFolders.size();i++)
			{
				LocalFolder f = LocalFolders.get(i);
				f.ScanForCloudChanges();
			}
		}     
    }
    @Override
    public void onDestroy()
    {
    	Log.d(TAG, "onDestroy");
    	// wakes the worker threads from their waits so they see mDestroyed and end
    	mDestroyed = true;
    	// A thread busy outside a sleep, for example inside ProcessNextTask or a network call,
    	// finishes that step before it checks the flag.
    	for (Thread t : new Thread[] {mTaskThread, mScanThread, mPollThread, mCmdThread})
    		t.interrupt();
    	// Stops every attached folder in the current list, so no folder keeps watching after the
    	// service is gone.
    	for (LocalFolder f : m_LocalFolders)
    		f.Stop();
    }

    @Override
    public void onStart(Intent intent, int startid)
    {
    	Log.d(TAG, "onStart");    	
        // Installs a process-wide default handler, which covers all four worker threads; it is set
        // again on each start request.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(DropFolderService.this));
    }
    

    /**
     * Shows only the text after the last '/' in Message; for example "x/y/z" shows "z". Every
     * event uses the same notification id, R.string.app_name, so a new event replaces the one
     * already shown, and FLAG_AUTO_CANCEL clears it when it is tapped.
     */
    private void SetEvent(String Title, String Message)
    {
        int index = Message.lastIndexOf('/');
        String s;
        if (index != -1)
            s = Message.substring(index + 1);
        else
            s = Message;
        NotificationManager nm = (NotificationManager) mainSvc.getSystemService(NOTIFICATION_SERVICE);
        
        Notification n = new Notification(R.drawable.ic_launcher, Title, System.currentTimeMillis());
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.setLatestEventInfo(mainSvc, Title, s, null);
        
        nm.notify(R.string.app_name, n);
    }
    /**
     * Uses the map as a set: a folder is stored once however many changes name it, so
     * HandleFileChanges refreshes it only once.
     */
    private void AddDictString(Map<String, String> RefreshDirs, String Container)
    {
        Object o = RefreshDirs.get(Container);
        if (o==null)
            RefreshDirs.put(Container,Container);        
    }
    /**
     * Splits the path at the last '/': "Docs/a/b.txt" gives Container "Docs/a" and FileName
     * "b.txt", and a path with no '/' gives Container "". Changes to folder contents queue a
     * refresh of the parent folder. Favourited files also get a notification and a forced
     * download.
     */
    private void HandleSelfChange(GladFileChange gfc, Map<String, String> RefreshDirs)
    {
        Log.d("PollThread", "Self Change:" + gfc.mUserEmail + "," + gfc.mAction + "," + gfc.mResolvedFileName);
        boolean IsFav;
        String FileName;
        String Msg = null;
        
        String Container;
        int index = gfc.mResolvedFileName.lastIndexOf('/');
        if (index == -1)
        {
            Container = "";
            FileName = gfc.mResolvedFileName;
        }
        else
        {
        	Container = gfc.mResolvedFileName.substring(0, index);
        	FileName = gfc.mResolvedFileName.substring(index + 1);
        }
        IsFav = GladFileMgr.GFMIsFileFaved(gfc.mResolvedFileName);

        // Only updatefile, rename, deletefolder and deletefile set Msg, so these are the only
        // actions that can raise a notification; createdir only queues a refresh.
        if (gfc.mAction.equalsIgnoreCase("updatefile"))
        {
        	 Msg = " updated by " + gfc.mUserEmail;
        	 // invalid old copy in cache list
        	 GladFileMgr.GFMUpdateFileInCacheFlag(gfc.mResolvedFileName, 0, true);
        	 AddDictString(RefreshDirs, Container);
        }
        else if (gfc.mAction.equalsIgnoreCase("copyfolderfiles") || gfc.mAction.equalsIgnoreCase("movefolderfiles") || gfc.mAction.equalsIgnoreCase("movefile"))
        	;// no handling
        else if (gfc.mAction.equalsIgnoreCase("rename"))
        {
       	    GladFileMgr.GFMUpdateFileInCacheFlag(gfc.mResolvedFileName, 0, true);
        	Msg = "renamed by " + gfc.mUserEmail;
        	AddDictString(RefreshDirs, Container);
        }
        else if (gfc.mAction.equalsIgnoreCase("restore"))
        	; // no handling
        else if (gfc.mAction.equalsIgnoreCase("createdir"))
        {
    	   AddDictString(RefreshDirs, Container);
	    }
        else if (gfc.mAction.equalsIgnoreCase("deletefolder"))
        {
    	    Msg = "deleted by " + gfc.mUserEmail;
    	    AddDictString(RefreshDirs, Container);
    	}
        else if (gfc.mAction.equalsIgnoreCase("deletefile"))
        {
    	    Msg = "deleted by " + gfc.mUserEmail;
       	    GladFileMgr.GFMUpdateFileInCacheFlag(gfc.mResolvedFileName, 0, true);
    	    AddDictString(RefreshDirs, Container);
        }
        // Both conditions must hold, so a favourited folder that gets a new sub-folder, or a
        // change to a file that is not favourited, raises nothing. The CacheGet task uses
        // AlwaysDownload, so the file is fetched again.
        if (IsFav && Msg != null)
        {
            SetEvent(FileName, Msg);
    	    TaskManager.TMAddTask("CacheGet", gfc.mResolvedFileName, TaskManager.AlwaysDownload, null,0);
        }
    }
    /**
     * dr is the root listing. The change path is matched against each team folder's location, the
     * path is rewritten under that folder's key, and HandleSelfChange handles it. If the listing
     * failed or no folder matches, the change is dropped. gfc.mResolvedFileName is changed in
     * place.
     */
    private void HandleTeamChange(GladFileChange gfc, Map<String, String> RefreshDirs, DirResult dr)
    {
        Log.d("PollThread", "Team Change:" + gfc.mUserEmail + "," + gfc.mAction + "," + gfc.mResolvedFileName);
        if (dr == null || dr.isSuccess()==false || dr.Contents == null)
            return;
      
        String ResolveName = null;
        for (int i=0;i<dr.Contents.size();i++)
        {
           	FileNode fn = dr.Contents.get(i);
           	// Only folders with attribute 2 whose SPVendorData starts with "TeamFolder:" count;
           	// the location is the text after the first twelve characters of SPVendorData.
           	if (fn.IsFolder && fn.getAttribute() == 2 && fn.SPVendorData != null && fn.SPVendorData.startsWith("TeamFolder:"))
           	{
           		// The trailing '/' keeps a location "Shared" from matching a path such as
           		// "SharedOld/x".
           		String DirLocation = fn.SPVendorData.substring(12) + "/";
           		if(gfc.mResolvedFileName.startsWith(DirLocation))
           		{
           			// Only the leading DirLocation is swapped. For example, "Shared/a.txt" with key
           			// "K1" becomes "K1/a.txt".
           			ResolveName = fn.getKey() + "/" + gfc.mResolvedFileName.substring(DirLocation.length());	           			
           			// The first matching team folder in listing order is used.
           			break;
           		}
           	}
        }
        if (ResolveName!=null)
        {
         	gfc.mResolvedFileName = ResolveName;          	
         	HandleSelfChange(gfc,RefreshDirs);
        }
    }
    /**
     * Returns the highest change id it processed, as a string. For example, starting at "40" with
     * changes 41, 43 and 42 it returns "43". The root listing is fetched once per call and shared
     * by every team change, and the collected folders are refreshed once each at the end.
     */
    public String HandleFileChanges(String LastChangeId, String CallerId, ArrayList<GladFileChange> FileChanges, String LocalId)
    {    	
        // A non-numeric stored id throws NumberFormatException; the poll thread catches it and
        // does not advance.
        long ChangeId = Long.parseLong(LastChangeId);
        DirResult dr = GladFileMgr.GFMListDir("", false);        
        Map<String, String> RefreshDirs = new HashMap<String, String>();
        for (int i = 0; i < FileChanges.size(); i++)
        {            	
        	GladFileChange gfc = FileChanges.get(i);
            // skip changes in these special folders
            if(gfc.mResolvedFileName.contains("43811DCD-8C5A-4EF9-B903-2EEA9CE88487/largefile"))
            	continue;
            if(gfc.mResolvedFileName.contains("D8F45A62-81AA-49D8-AB63-7A0BA7CC682E/"))
            	continue;
        	
            if (gfc.mAction.equalsIgnoreCase("wipe"))
            {
            	// Acts only when the change names this device's id, compared ignoring case; wipe
            	// entries for other devices are ignored. No wipe entry raises ChangeId.
            	if(gfc.mResolvedFileName.equalsIgnoreCase(LocalId))
            	{
            		// wipe device right away
            		GladSettings.WipeDevice();
            		
        			if ( MainActivity.mThisActivity!= null)
         		   	{
        				// The toast and logout touch the UI, so they are posted to the activity's
        				// UI thread; without an activity the wipe still happens and nothing is
        				// shown.
        				MainActivity.mThisActivity.runOnUiThread(new Runnable()
        				{
                    		public void run()
                    		{
                    			try
                    			{
                    				Toast toast = Toast.makeText(MainActivity.mThisActivity, "Device wipped", Toast.LENGTH_LONG);
                    				toast.show();
                    					
                    				MainActivity.mThisActivity.ExitIntentLogout();		                        					
                    			}		                            			
                                catch (Exception e)
                                {
                                	Log.d("poll", "Ex-1:" + e.getMessage());
                                }
                    		}
        				}) ;
        			}
            	}
            }
            else
            {
	        	// When the server supplies no caller id, every change goes through the team-folder
	        	// path.
	        	if(CallerId != null && gfc.mResolvedUserId.equalsIgnoreCase(CallerId))
	               	HandleSelfChange(gfc,RefreshDirs);
	           	else
	               	HandleTeamChange(gfc,RefreshDirs,dr);
	                   
	               // Keeping the maximum makes the result the same whatever order the changes
	               // arrive in.
	               if (gfc.mChangeId > ChangeId)
	                   ChangeId = gfc.mChangeId;
            }            
        }
        // Refreshing after the loop means that ten changes in one folder still cause a single
        // GFMRefreshDir call.
        Collection<String> s = RefreshDirs.values();
        Iterator<String> iterator = s.iterator();        
        while (iterator.hasNext())
        {
        	String o = iterator.next();
            Log.d("PollThread","Refresh Dir:" +  o);
            GladFileMgr.GFMRefreshDir(o);
        }
        return "" + ChangeId;
    }    
    
    /**
     * Its binder is what onBind returns; messages that bound clients send through it are handled
     * by IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_ATTACHFOLDER_CHANGED:
                	// attached folder list changed, reload it
                	Toast.makeText(mainSvc, R.string.synchronization_folder_changed,Toast.LENGTH_LONG).show();
                	// Already-running folders that are still listed keep running; only added
                	// folders start and removed ones stop.
                	LoadLocalFolders();
                    break;
                case MSG_ATTACHFOLDER_SYNC:
                	
                	SyncAttachedFolders();
                	break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }
        
    
    /**
     * Linear search of the current list for an exact, case-sensitive name; it returns the first
     * match, or null when there is none.
     */
    private LocalFolder FindLocalFolder(String Name)
    {
    	for (int i=0;i<m_LocalFolders.size();i++)
    	{
    		LocalFolder f = m_LocalFolders.get(i);
    		if (f.mName.equals(Name))
    			return f;
    	}
    	return null;
    }

    /**
     * Synchronized, so the task thread's first load and a reload from the handler cannot
     * interleave. The setting holds ';'-separated entries, each with at least two ','-separated
     * fields; for "A,x;B", only A is loaded, because "B" has one field.
     */
    private synchronized void LoadLocalFolders()
    {
    	GladSettings gs = new GladSettings();
    	String fs = gs.GetSetting("LocalFolders");
    	gs.Close();
    	
    	// The counter is raised before any folder is stamped, so every folder kept in this pass
    	// carries the new value and all others carry an older one.
    	mVer++;
    	ArrayList<LocalFolder> newArray = new ArrayList<LocalFolder>();
    	if (fs != null && !fs.equals(""))
    	{
            String[] Folders = fs.split(";");
            for (int i = 0; i < Folders.length; i++)
            {
            	String[] para = Folders[i].split(",");
            	if (para.length < 2)
            		continue;
            	LocalFolder f = FindLocalFolder(para[0]);
            	if (f != null)
            		f.mVer = mVer;
            	else
            	{
            		// A folder whose name is not yet in the list is created with the first two
            		// fields and started at once.
            		f = new LocalFolder(this, para[0], para[1], mVer);            	
            		f.Start();
            	}
            	newArray.add(f);
            }                     		
    	}
    	// Runs after the new list is built, so kept folders already carry the new mVer and only
    	// dropped folders are stopped.
    	for (int i=0;i<m_LocalFolders.size();i++)
    	{
    		LocalFolder f = m_LocalFolders.get(i);
    		if (f.mVer != mVer)
    			f.Stop();
    	}
    	// Assigned last, so a reader sees either the whole old list or the whole new list.
    	m_LocalFolders = newArray;
    }
}
