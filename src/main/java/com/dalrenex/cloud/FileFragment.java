/*
 * Shows the detail page for one cloud file or folder and offers actions on it. SetFile parses a
 * "path_***size" string, looks up its FileNode and stores the path, size and raw string in fields
 * that later click handlers read. onCreateView restores that file from MainActivity when SetFile
 * was not called first, and places the node as the single item of a PageItemArrayAdapter with a
 * drawable picked by extension and screen size. It then wires a popup menu whose items call
 * callbackMain or MainActivity, and up to five app buttons that start a DownloadAsyncTask3 once a
 * file lock is grabbed. onAttach must run before any menu action so that callbackMain is set.
 */
package com.dalrenex.cloud;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalrenex.client.WcfClientLibStorage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class FileFragment extends Fragment implements ChoseFileCallBack
{
	/**
	 * Set in onAttach from the host activity. Receives the upload, delete and rename requests.
	 */
	public MainActivityCallBack callbackMain;
	
	public ListView mList;
	public String mFile = null;
    public long mSize = 0;
    FileNode mFileNode = null;
    
    public boolean m_Speacial = false;
    
    /**
     * The unparsed string given to SetFile, size suffix included. Web-app opening and sharing use
     * it instead of mFile.
     */
    String mOrigFile = null;
  
    TableRow	mToolBar = null;
    PageItemArrayAdapter m_listAdapter = null;
    
    TextView mPageInfo = null;
    ImageButton mPrevBtn = null;
    ImageButton mNextBtn = null;
    int mPageIndex = 1;
    public int mWidth = 1;
    public int mHeight = 1;
    boolean mSysUI = true;
    /**
     * Set in onCreateView once at least one app button is shown. The popup reads it at click time
     * to hide the open items.
     */
    boolean mHasWebApp = false;
    
    public boolean mRightPanelMode = false;
    public int mRightWidth = 0;
    
	/**
	 * Expects the size after a "_***" marker. For example, "docs/a.txt_***2048" gives Path
	 * "docs/a.txt" and mSize 2048. Without the marker pos is -1, so the text from the fourth
	 * character on is parsed, and parseLong throws NumberFormatException when that text is not a
	 * number.
	 */
	public void SetFile(String File)
	{
	
        String Path;
        int pos = File.lastIndexOf ("_***");
        if (pos == -1)
        {
            Path = File;
        }
        else
        {
        	Path = File.substring(0, pos);
        }
        
		// A fixed marker in the raw string sets m_Speacial. Nothing here clears it again, so it
		// stays true for later calls.
		if (File.contains("ACBCC443-8F37-42EE-B2F2-7B9F222E4602"))
			m_Speacial = true;
		
        mFile = Path;
        mOrigFile = File;
        String FileSize = File.substring(pos + 4);
        mSize = Long.parseLong(FileSize);
        
        // mFile first holds the parsed path for the lookup, then is replaced by the node's
        // cloudFullPath. All later actions use that full path.
        mFileNode = GladFileMgr.GFMGetFileNode(mFile);
        mFile = mFileNode.cloudFullPath;
        // The raw string is stored on the activity so that onCreateView can call SetFile again
        // after the fragment is recreated.
        MainActivity.mThisActivity.setCurrentFileUri(File);
	}
	
	@Override
	public void OnFileChosed(int RequestCode, String chosenFile)
	{
	}


    @Override
    public void OnFilesChosed(int RequestCode, ArrayList<FileNode> folders)
	{
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        Log.i("filef", "onStart ");
    }
    
    
    /**
     * The cast fails unless the host activity implements MainActivityCallBack. The rethrown
     * exception names the activity.
     */
    public void onAttach(Activity activity) {
    	Log.i("filef", "file-attach ");	
        super.onAttach(activity);
        try {
        	callbackMain = (MainActivityCallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MainActivityCallBack");
        }
    }
    
    /**
     * Nothing is saved, because onCreateView rebuilds the state from MainActivity's current file
     * uri.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
    

    @Override
   public void onResume()
   {
       super.onResume();
       Log.i("filef", "file-Resumed ");
   }
    
    @Override
    public void onStop()
    {
    	Log.i("filef", "file-stop ");
    	super.onStop();
    }
    
    @Override
   public void onHiddenChanged(boolean hidden)
   {
   	super.onHiddenChanged(hidden); 
   	if (!hidden)
   	{
   		Log.i("pager", "file-Resumed-hidden ");
   	}
   }
    
    @Override
    public void onPause() {
            super.onPause();
            Log.i("pager", "file-pause ");
    	
    }
    
    /**
     * Shows text such as "Page 1 of 1". mPageInfo must already be found by onCreateView.
     */
    public void SetPageInfo(int PageCount, int PageIndex)
    {
        String Info = "Page " + PageIndex + " of " + PageCount;
        mPageInfo.setVisibility(ImageButton.VISIBLE);
        mPageInfo.setText(Info);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
            View v = inflater.inflate(R.layout.file, container, false);
            
            // A recreated fragment has no node yet, so the file is reloaded from the uri saved by
            // the last SetFile.
            if (mFileNode == null)
            	SetFile(MainActivity.mThisActivity.getCurrentFileUri());
            
            mList = (ListView)v.findViewById(android.R.id.list);
            
 
            
            // The adapter receives a back-reference to this fragment and the right panel width
            // before it is attached to the list.
            m_listAdapter = new PageItemArrayAdapter(getActivity());
            m_listAdapter.mParent = this;
            m_listAdapter.mWidth = MainActivity.mThisActivity.getRightPanelWidth();
            mList.setAdapter(m_listAdapter);
            
            
            mPageInfo = (TextView) v.findViewById(R.id.pageInfo);
            
            // The drawable name starts as the extension after the last '.', "folder" for folders,
            // or "default". Because pos must be above 0, names like ".profile" keep "default".
            String ResName = "default";
            if (mFileNode != null && mFileNode.IsFolder)
            	ResName = "folder";
            else if (mFile != null)
            {
            	int pos = mFile.lastIndexOf('.');
            	if (pos > 0)
            	{
            		ResName = mFile.substring(pos + 1);
            	}
            }
            
            //pick the 256 icon on large screens, otherwise the 128 one
		    int usex = 256;
		    // Integer division: both screen sides must exceed 768 pixels for "_256". A 1080x1920
		    // screen gives limits 360 and 640, so "pdf" becomes "pdf_256". A 720x1280 screen has a
		    // limit of 240, so it gets "pdf_128".
		    if (usex < MainActivity.DeviceHeight / 3 && usex < MainActivity.DeviceWidth / 3)
		    	ResName = ResName + "_256";
		    else
		    	ResName = ResName + "_128";
            
            mToolBar = (TableRow)v.findViewById(R.id.tableRowbottom);
            
            // getIdentifier returns 0 when no drawable has that name. ResourceID also stays 0 when
            // PACKAGE_NAME is null.
            int ResourceID = 0;
            if (MainActivity.PACKAGE_NAME != null)
            	ResourceID = getResources().getIdentifier(ResName, "drawable", MainActivity.PACKAGE_NAME);
            
            // Size and icon are written onto the shared node before it is added as the list's only
            // item.
            mFileNode.Size = mSize;
            mFileNode.ResId = ResourceID;
            m_listAdapter.clear();
            m_listAdapter.add(mFileNode);
            m_listAdapter.notifyDataSetChanged();
            
			mPageInfo = (TextView)v.findViewById(R.id.pageInfo);
			mPrevBtn = (ImageButton) v.findViewById(R.id.btn_prevpage);
			mNextBtn = (ImageButton) v.findViewById(R.id.btn_nextpage);	
            SetPageInfo(1, 1);
			
			// The size view is optional in the layout. Folders show "Folder" and files show their
			// formatted size.
			TextView fileSizeView = (TextView) v.findViewById (R.id.textViewFileSize);
			if (fileSizeView != null)
			{
				if(mFileNode != null && mFileNode.IsFolder)
					fileSizeView.setText("Folder");	
				else
					fileSizeView.setText(DirArrayAdapter.FormatBytes(mSize));
			}
			
			// Any exception while the menu is set up returns the view early. A missing menu button
			// also returns early, and in both cases the app buttons below are never filled.
			try
			{			
			final ImageButton menuBtn = (ImageButton) v.findViewById(R.id.btn_menu);
			if (menuBtn == null)
				return v;

			
			menuBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
                    PopupMenu popup = new PopupMenu(MainActivity.mThisActivity, menuBtn);
		            
                    // Without a node, a size of 0 is treated as a folder. This choice selects the
                    // folder menu or the file menu.
                    boolean isFolder = false;
                    if (mFileNode != null)
                    {
                    	isFolder = mFileNode.IsFolder;
                    }
		            else
		            {
		                if (mSize == 0)
		                	isFolder = true;
		            }
                    if (isFolder)
                	 popup.getMenuInflater().inflate(R.menu.folder_menu, popup.getMenu());
                	else
                		popup.getMenuInflater().inflate(R.menu.file_menu, popup.getMenu());
                	
                	// Reflection finds PopupMenu's private mPopup helper and calls its
                	// setForceShowIcon(true) so that menu icons are drawn. On any failure the
                	// trace is printed and the menu opens without icons.
                	try {
                	    Field[] fields = popup.getClass().getDeclaredFields();
                	    for (Field field : fields) {
                	        if ("mPopup".equals(field.getName())) {
                	            field.setAccessible(true);
                	            Object menuPopupHelper = field.get(popup);
                	            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                	                    .getClass().getName());
                	            Method setForceIcons = classPopupHelper.getMethod(
                	                    "setForceShowIcon", boolean.class);
                	            setForceIcons.invoke(menuPopupHelper, true);
                	            break;
                	        }
                	    }
                	} catch (Exception e) {
                	    e.printStackTrace();
                	}
                	
            	    // Offline, the items that need the server are hidden. findItem returns null
            	    // when the inflated menu lacks an item, so upload and wopen are checked before
            	    // use.
            	    if (!Connectivity.isConnected(MainActivity.mThisActivity))
            		{
            	    	popup.getMenu().findItem(R.id.menu_fav).setVisible(false);
                		popup.getMenu().findItem(R.id.menu_unfav).setVisible(false);
                		
                		if (popup.getMenu().findItem(R.id.menu_upload) != null)
                		{
                			popup.getMenu().findItem(R.id.menu_upload).setVisible(false);
                		}
                		popup.getMenu().findItem(R.id.menu_delete).setVisible(false);
                		popup.getMenu().findItem(R.id.menu_share).setVisible(false);
                		popup.getMenu().findItem(R.id.menu_rename).setVisible(false);	
                		
                		if (popup.getMenu().findItem(R.id.menu_wopen) != null)
                		{
                			popup.getMenu().findItem(R.id.menu_wopen).setVisible(false);
                		}
            		}
            	    else
            		{
            	    	popup.getMenu().findItem(R.id.menu_fav).setVisible(true);
            	    	popup.getMenu().findItem(R.id.menu_unfav).setVisible(true);
            	    	if (popup.getMenu().findItem(R.id.menu_upload) != null)
                		{
                			popup.getMenu().findItem(R.id.menu_upload).setVisible(true);
                		}
            	    	popup.getMenu().findItem(R.id.menu_delete).setVisible(true);
            	    	popup.getMenu().findItem(R.id.menu_share).setVisible(true);
            	    	popup.getMenu().findItem(R.id.menu_rename).setVisible(true);
            	    	
            	    	// menu_wopen stays hidden whether or not a connection exists.
            	    	if (popup.getMenu().findItem(R.id.menu_wopen) != null)
                		{
                			popup.getMenu().findItem(R.id.menu_wopen).setVisible(false);
                		}
            	    	
            	    }
            	    
            	    // The node's favorite flag decides which of fav and unfav would remain
            	    // visible.
            	    if (mFileNode != null)
            	    {
            	    	if (mFileNode.isFavorite)
            	    	{
            	    		popup.getMenu().findItem(R.id.menu_fav).setVisible(false);
            	    	}
            	    	else
            	    	{
            	    		popup.getMenu().findItem(R.id.menu_unfav).setVisible(false);
            	    	}
            	    }
            	    else
            	    {
            	    	popup.getMenu().findItem(R.id.menu_fav).setVisible(false);
	    				popup.getMenu().findItem(R.id.menu_unfav).setVisible(false);
            	    }
            	    
            	    popup.getMenu().findItem(R.id.menu_fav).setVisible(false);
    				popup.getMenu().findItem(R.id.menu_unfav).setVisible(false);
            	    
            	    // The flag is read when the menu opens, after onCreateView has set up the app
            	    // buttons. So the open items are hidden whenever at least one app button
            	    // exists.
            	    if (mHasWebApp)
            	    {
            	    	 if (popup.getMenu().findItem(R.id.menu_wopen) != null)
                		 {
                			 popup.getMenu().findItem(R.id.menu_wopen).setVisible(false);
                		 }
            	    	 if (popup.getMenu().findItem(R.id.menu_open) != null)
                		 {
                			 popup.getMenu().findItem(R.id.menu_open).setVisible(false);
                		 }
            	    }
                    
                	// Each handler reads mFile, mSize, mOrigFile and mFileNode at click time. It
                	// returns true for every item, consumed or not.
                	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
	                {
	                	public boolean onMenuItemClick(MenuItem item) 
	                	{
	                		if (item.getItemId() == R.id.menu_downloads)
	                		{
	                			// Request code 0 asks MainActivity for a target folder, with a
	                			// localized title.
	                			MainActivity.mThisActivity.ChoseFile(0, getActivity().getString(R.string.select_a_folder_to_download_to), false, true, mFile, mSize);
	                		}
	                		else if (item.getItemId() == R.id.menu_upload)
	                	    {
	                	    	callbackMain.UploadToFile(mFile);
	                	    }
	                	    else if (item.getItemId() == R.id.menu_delete)
	                	    {
	                	    	callbackMain.DeleteFile(mFile, mSize);
	                	    }
	                		else if (item.getItemId() == R.id.menu_wopen)
	                	    {
	                	    	MainActivity.mThisActivity.OpenWebApplication(mOrigFile, mOrigFile, "");
	                	    }
	                		else if (item.getItemId() == R.id.menu_share)
	                	    {	 
	                			boolean isFolder = false;
	                			if (mFileNode != null)
	                        	{
	                				isFolder = mFileNode.IsFolder;
	                        	}
	                			else
	                			{
	                				if (mSize == 0)
	                        			isFolder = true;
	                			}
	                	    	MainActivity.mThisActivity.ShareFileFolder(mOrigFile, false, mOrigFile, mSize);
	                	    }
	                	    else if (item.getItemId() == R.id.menu_rename)
	                	    {	 
	                	    	callbackMain.RenameFile(mFile);
	                	    }
	                		else if (item.getItemId() == R.id.menu_open)
	                		{
	                			// Downloads with no app info attached, unlike the app buttons
	                			// below.
	                			DownloadAsyncTask3 download = new DownloadAsyncTask3(mSize);
	                            download.mFileNode = mFileNode;
	                            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFile);
	                		}
	                		else if (item.getItemId() == R.id.menu_fav)
	        	    		{
	        	    			// The node's favorite flag changes only when GladFileMgr reports
	        	    			// success. The flag value is 1 to mark and 0 to unmark.
	        	    			if (GladFileMgr.GFMUpdateItemOfflineFlag(mFile,1, true))
	        	    				mFileNode.isFavorite = true;
	        	    		}            
	        	    	    else if (item.getItemId() == R.id.menu_unfav)
	        	    	    {
	        	    	    	if (GladFileMgr.GFMUpdateItemOfflineFlag(mFile, 0, true))
	        	    	    		mFileNode.isFavorite = false;
	        	    	    }
	                		
	                		return true;
	                	}
	                });
                	
                	popup.show();
				}
			});
			
			// Offline, the menu button is hidden for a file that is neither cached nor dirty,
			// because none of its actions could work. The node is fetched fresh by the full path.
			if (!Connectivity.isConnected(MainActivity.mThisActivity))
	    	{
				FileNode fn = GladFileMgr.GFMGetFileNode(mFile);
				if (fn.fileinCache == false && fn.IsDirty == false)
				{
					menuBtn.setVisibility(View.GONE);
				}
				else
				{
					menuBtn.setVisibility(View.VISIBLE);
				}
	    	}
			else
			{
				menuBtn.setVisibility(View.VISIBLE);
			}

			}
            catch (Exception e)
			{
				return v;
			}
			
			// get app
			ArrayList<ApplicationInfo> Apps = MainActivity.mThisActivity.GetApplications(mFile);
			if (Apps != null)
			{
				PackageManager pm = MainActivity.mThisActivity.getPackageManager();
	            if (Apps.size() >= 1)
	            {
	            	mHasWebApp = true;
	                ImageButton app1Btn = (ImageButton) v.findViewById(R.id.btn_app1);
	                // Final copies let each click listener capture its own app. A click starts the
	                // download only when GrabFileLock returns true, and passes the app so the task
	                // can hand the file to it.
	                final ApplicationInfo app1 = Apps.get(0);

	                app1Btn.setVisibility(View.VISIBLE);
	                app1Btn.setImageDrawable(pm.getApplicationIcon(app1));
	                app1Btn.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                        if (LockMgr.mLockMgr.GrabFileLock(mFile))
	                        {
	                            //lock is obtained
	                            DownloadAsyncTask3 download = new DownloadAsyncTask3(mSize);
	                            download.mAppInfo = app1;
	                            
	                            download.mFileNode = mFileNode;
	                            
	                            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFile);
	                        }
	                    }
	                });
	            }
	            if (Apps.size() >= 2)
	            {
	            	mHasWebApp = true;
	                ImageButton app2Btn = (ImageButton) v.findViewById(R.id.btn_app2);
	                final ApplicationInfo app2 = Apps.get(1);
	                
	                app2Btn.setVisibility(View.VISIBLE);
	                app2Btn.setImageDrawable(pm.getApplicationIcon(app2));
	                app2Btn.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                        if (LockMgr.mLockMgr.GrabFileLock(mFile))
	                        {
	                            //lock is obtained
	                            DownloadAsyncTask3 download = new DownloadAsyncTask3(mSize);
	                            download.mAppInfo = app2;
	                            download.mFileNode = mFileNode;
	                            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFile);
	                        }
	                    }
	                });
	            }
	            if (Apps.size() >= 3)
	            {
	            	mHasWebApp = true;
	                ImageButton app3Btn = (ImageButton) v.findViewById(R.id.btn_app3);
	                final ApplicationInfo app3 = Apps.get(2);

	                app3Btn.setVisibility(View.VISIBLE);
	                app3Btn.setImageDrawable(pm.getApplicationIcon(app3));
	                app3Btn.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                        if (LockMgr.mLockMgr.GrabFileLock(mFile))
	                        {
	                            //lock is obtained
	                            DownloadAsyncTask3 download = new DownloadAsyncTask3(mSize);
	                            download.mAppInfo = app3;
	                            download.mFileNode = mFileNode;
	                            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFile);
	                        }
	                    }
	                });
	            }
	            if (Apps.size() >= 4)
	            {
	            	mHasWebApp = true;
	                ImageButton app4Btn = (ImageButton) v.findViewById(R.id.btn_app4);
	                final ApplicationInfo app4 = Apps.get(3);

	                app4Btn.setVisibility(View.VISIBLE);
	                app4Btn.setImageDrawable(pm.getApplicationIcon(app4));
	                app4Btn.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                        if (LockMgr.mLockMgr.GrabFileLock(mFile))
	                        {
	                            //lock is obtained
	                            DownloadAsyncTask3 download = new DownloadAsyncTask3(mSize);
	                            download.mAppInfo = app4;
	                            download.mFileNode = mFileNode;
	                            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFile);
	                        }
	                    }
	                });
	            }
	            if (Apps.size() >= 5)
	            {
	            	mHasWebApp = true;
	                ImageButton app5Btn = (ImageButton) v.findViewById(R.id.btn_app5);
	                final ApplicationInfo app5 = Apps.get(4);
	                
	                app5Btn.setVisibility(View.VISIBLE);
	                app5Btn.setImageDrawable(pm.getApplicationIcon(app5));
	                app5Btn.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                        if (LockMgr.mLockMgr.GrabFileLock(mFile))
	                        {
	                            //lock is obtained
	                            DownloadAsyncTask3 download = new DownloadAsyncTask3(mSize);
	                            download.mAppInfo = app5;
	                            download.mFileNode = mFileNode;
	                            download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFile);
	                        }
	                    }
	                });
	            }
			}
			
			return v;
    }
    
    /**
     * The bottom toolbar and the activity title bar are shown and hidden together. mToolBar is
     * only set once onCreateView has run.
     */
    private void showSystemUI()
    {
    	mToolBar.setVisibility(View.VISIBLE);
    	MainActivity.mThisActivity.mTitleBar.setVisibility(View.VISIBLE);
    }
    
    private void hideSystemUI()
    {
    	mToolBar.setVisibility(View.GONE);
    	MainActivity.mThisActivity.mTitleBar.setVisibility(View.GONE);
    }
    
    /**
     * Asks the server who holds the lock on a path and writes the answer into the given TextView.
     */
    public class CheckLockStatusAsyncTask extends AsyncTask<String, Integer, com.dalrenex.cloud.Result>
    {
    	TextView mTextView = null;
    	
    	public CheckLockStatusAsyncTask(TextView clickToOpenText)
        {
            super();
            mTextView = clickToOpenText;
        }
    	
    	/**
    	 * Only Path[0] is used. A missing client or any exception yields null, which onPostExecute
    	 * ignores.
    	 */
    	@Override
        protected Result doInBackground(String... Path)
        {
            com.dalrenex.cloud.Result lockResult = null;
            try
            {
                WcfClientLibStorage client = MainActivity.mThisActivity.getMainAppcalition().getClient();
                if (client != null)
                    lockResult = client.JsonWhoHasLockFile(Path[0]);
            }
            catch(Exception e)
            {
            }
            return lockResult;
        }
    	
        /**
         * Returns silently on a null or failed result, an empty reason, or no text view. Each of
         * those cases leaves the TextView unchanged.
         */
        protected void onPostExecute(com.dalrenex.cloud.Result lockResult)
        {
            try
            {
                if (lockResult == null || lockResult.isSuccess() == false)
                    return;
                //the reason holds the lock owner fields separated by tabs
                String lockInfo = lockResult.getReason();
                if (lockInfo == null || lockInfo.length() == 0)
                    return;

                if (mTextView == null)
                	return;

                // Only the first two tab-separated tokens are used. A reason of "user1\tPC-7"
                // gives "File Locked By :user1 - PC-7", and a single token gives "File Locked By
                // :user1".
                StringTokenizer st = new StringTokenizer(lockInfo, "\t");
                String lockString = "File Locked By :";
                if (st.hasMoreTokens())
                    lockString += st.nextToken();
                if (st.hasMoreTokens())
                    lockString += " - " + st.nextToken();

                mTextView.setText(lockString);
            }
            catch(Exception e)
            {
            }
        }
    }

}
