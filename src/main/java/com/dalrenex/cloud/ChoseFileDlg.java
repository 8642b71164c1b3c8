/*
 * A fragment that lets the user browse the device's folders, starting from a fixed list of root
 * folders, and pick a file or the current folder, which it passes as a full path to
 * MainActivity.mThisActivity.onFileChosed. Opening a folder pushes the current node onto
 * mPathNodes, and the go-up button pops it, or shows the root list when the stack is empty. After
 * each folder listing, a ThumbAsyncTask walks the adapter on a thread pool, loads MediaStore
 * thumbnails for picture files and asks visible rows to redraw on the UI thread. Every reload and
 * every choice first calls StopAsyncTask, so the task is not reading the adapter while it is
 * cleared. Button labels and visibility depend on the MainActivity fields mRequestId, mUpload and
 * mFolderOnly.
 */
package com.dalrenex.cloud;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;

public class ChoseFileDlg extends Fragment {
    public TextView mTitleText, mEmptyText;
    public ListView mList;
    ImageButton mGoup;
    /**
     * Created in onCreateView as a FileArrayAdapter, which the thumbnail task casts it back to.
     */
    ArrayAdapter<FileNode> listAdapter = null;
    Button mDownloadToBtn = null;
    /**
     * Stack of folders above the current one; its last element is the folder go-up returns to.
     */
    ArrayList<FileNode> mPathNodes = new ArrayList<FileNode>();
    /**
     * Folder now listed; it is null while the root list is shown, and the choose-folder button
     * then does nothing.
     */
    FileNode CurrentNode = null;
    public ChoseFileCallBack mCallback;
    /**
     * Read only once in onCreateView, so it must be set before the view is created.
     */
    public String FolderChoseText = "Download";
    
	public ChoseFileDlg() {
	}

	/**
	 * Needs onCreateView to have run first, since mTitleText is null until then.
	 */
	public void setText(String t)
	{
		mTitleText.setText(t);
	}
	
    /**
     * The single thumbnail task for the current listing, or null when none is running.
     */
    ThumbAsyncTask mThumTask = null;
    
    void StopAsyncTask()
    {
    	try {
	    	if (mThumTask == null)
	    		return;
	    	mThumTask.cancel(true);
	    	// Blocks the calling thread, polling every 50 ms, until doInBackground sets mDone, so
	    	// the adapter is never cleared or refilled while the task still reads it by index. A
	    	// task cancelled before it started never runs, so there is nothing to wait for. Any
	    	// exception, including an interrupt, ends the wait early, and the field is cleared
	    	// either way.
	    	while (mThumTask.mStarted && !mThumTask.mDone)
	    			Thread.sleep(50);
    	}
    	catch (Exception ex)
    	{
    	}
    	mThumTask = null;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chosefile, container, false);
        // Gives the empty-text view a fixed id in place of its layout id; the code still reaches
        // it through mEmptyText.
        int INTERNAL_EMPTY_ID = 0x00ff0001;


        // The view is made at least 90% of the visible window frame, e.g. a 1080x1920 frame gives
        // a minimum of 972x1728.
        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        view.setMinimumHeight((int)(displayRectangle.height() * 0.9));
        view.setMinimumWidth((int)(displayRectangle.width() * 0.9));

        
        mList = (ListView)view.findViewById(android.R.id.list);
        mTitleText = (TextView) view.findViewById(R.id.titleText);
        mEmptyText = (TextView) view.findViewById(R.id.emptyText);
        mEmptyText.setId(INTERNAL_EMPTY_ID);
        mDownloadToBtn = (Button)view.findViewById(R.id.downloadto);
        mGoup = (ImageButton)view.findViewById(R.id.goup);
        
        listAdapter = new FileArrayAdapter(getActivity());
        mList.setAdapter(listAdapter);

        mDownloadToBtn.setText(FolderChoseText);
        
        // For an attach-folder request this label replaces FolderChoseText.
        if (MainActivity.mThisActivity.mRequestId == MainActivity.REQUEST_ATTACH_FOLDER)
        {
        	mDownloadToBtn.setText("Attach");
        }
        
        // If a button is missing from the layout, the exception is swallowed, so that button
        // simply has no listener.
        try
        {
	        Button cancelButton = (Button)view.findViewById(R.id.cancel);
	        cancelButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) 
		        {
		    		 StopAsyncTask();
		   		     MainActivity.mThisActivity.RestoreUI();
		         }
		    });
        }
        catch (Exception ex)
        {
        }
        
        LoadRootList();
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		    {
				FileNode fn = listAdapter.getItem(position);
		        
				if (fn.IsFolder)
				{
					// At the root list nothing is pushed, so going up from a first-level folder
					// finds an empty stack and returns to the root list.
					if (CurrentNode != null)
					{
						mPathNodes.add(CurrentNode);
					}
					
					LoadFolderContent(fn);
				}
				else 
				{
					StopAsyncTask();
					MainActivity.mThisActivity.onFileChosed(fn.OrigKey);
				}
		    }
		});
		
        try
        {
	        mDownloadToBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	         // choose current file node.
	        StopAsyncTask();
			 if (CurrentNode != null)
			 {
				 MainActivity.mThisActivity.onFileChosed(CurrentNode.OrigKey);
			 }
	         }
	    });
        }
        catch (Exception ex)
        {
        }
        try
        {
	        mGoup.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	        	   if (mPathNodes.size() == 0)
	        	   {
	        		   LoadRootList();
	        		   return;
	        	   }
	        	   
	        	   // The popped parent becomes CurrentNode through LoadFolderContent without being
	        	   // pushed again.
	        	   FileNode fn = mPathNodes.remove(mPathNodes.size() - 1);
	        	   LoadFolderContent(fn);
	              }
	           });
        }
        catch (Exception ex)
        {
        }
        return view;
    }
    
    void LoadFolderContent(FileNode ParentNode)
    {
    	StopAsyncTask();
    	
    	// The choose-folder button shows only in folder-only mode when not uploading.
    	if (!MainActivity.mThisActivity.mUpload)
    	{
    		if (MainActivity.mThisActivity.mFolderOnly)
    		{
    			mDownloadToBtn.setVisibility(View.VISIBLE);
    		}
    		else mDownloadToBtn.setVisibility(View.GONE);
    	}
    	else mDownloadToBtn.setVisibility(View.GONE);
    	
    	CurrentNode = ParentNode;
    	mGoup.setVisibility(View.VISIBLE);
    	mEmptyText.setVisibility(View.INVISIBLE);
    	listAdapter.clear();
		// The title shows the short name, while OrigKey holds the full path that is listed.
		setText(ParentNode.getKey());
    	File path = new File(ParentNode.getOrigKey());
    	// list() gives null when the path is not a readable directory; both null and empty show
    	// the empty text and start no task.
    	String [] fList = path.list();
    	if ((fList == null) || (fList.length == 0))
    	{
    		mEmptyText.setVisibility(View.VISIBLE);
    		return;
    	}
    	for (int i=0; i < fList.length; i++)
    	{
    		 File sel = new File(path, fList[i]);
    		 FileNode fn = new FileNode();
    		 
    		 fn.setKey(fList[i]);
    		 fn.setOrigKey(sel.getPath());
    		 
    		 if (sel.isDirectory())
    		 {
    			 fn.setIsFolder(true);
    			 // Folders whose names start with a dot are skipped; such files are kept unless in
    			 // folder-only mode.
    			 if (fList[i].startsWith("."))
    				 continue;
    		 }
    		 else 
    		 {
    			 if (MainActivity.mThisActivity.mFolderOnly)
    			 {
    				 continue;
    			 }
    			 
    			 fn.setSize(sel.length());
    			 // The millisecond timestamp is formatted with the device locale for display.
    			 Date lastModified = new Date(sel.lastModified());
    			 fn.setLastModified(lastModified.toLocaleString());
    			 
    		 }
    		 listAdapter.add(fn);
    	}
    	
    	// Running on the thread pool executor keeps this task from queuing behind other AsyncTasks
    	// on the serial executor.
    	mThumTask = new ThumbAsyncTask(mList);
    	mThumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (FileArrayAdapter)listAdapter);
    }
    
    void LoadRootList()
    {
    	StopAsyncTask();
    	mDownloadToBtn.setVisibility(View.GONE);
    	setText("");
    	mEmptyText.setVisibility(View.INVISIBLE);
    	listAdapter.clear();
		CurrentNode = null;
		mGoup.setVisibility(View.GONE);
    	// add the external storage
    	FileNode fn;
    	
    	// Camera is always added; Music, Movies and Pictures only when they exist.
    	fn = new FileNode();
		fn.setIsFolder(true);
		fn.setKey("Camera");
		fn.setOrigKey("/sdcard/DCIM/Camera");
		listAdapter.add(fn);
		
		File f = new File("/sdcard/Music");
		if (f.exists())
		{
		   	fn = new FileNode();
			fn.setIsFolder(true);
			fn.setKey("Music");
			fn.setOrigKey("/sdcard/Music");
			listAdapter.add(fn);
		}
		
		File f1 = new File("/sdcard/Movies");
		if (f1.exists())
		{
		   	fn = new FileNode();
			fn.setIsFolder(true);
			fn.setKey("Movies");
			fn.setOrigKey("/sdcard/Movies");
			listAdapter.add(fn);
		}

		File f2 = new File("/sdcard/Pictures");
		if (f2.exists())
		{
		   	fn = new FileNode();
			fn.setIsFolder(true);
			fn.setKey("Pictures");
			fn.setOrigKey("/sdcard/Pictures");
			listAdapter.add(fn);
		}
		
    	fn = new FileNode();
		fn.setIsFolder(true);
		fn.setKey("External Storage");
		// Concatenating with an empty string turns the File into its path text.
		fn.setOrigKey(Environment.getExternalStorageDirectory() + "");
		listAdapter.add(fn);
		
		fn = new FileNode();
		fn.setIsFolder(true);
		fn.setKey("Storage");
		fn.setOrigKey("/storage");
		listAdapter.add(fn);
    }

    
	/**
	 * mStarted and mDone are volatile because the worker sets them while StopAsyncTask polls them
	 * from the UI thread.
	 */
	public class ThumbAsyncTask extends AsyncTask<FileArrayAdapter, Integer, FileArrayAdapter> {

		ListView mList;
		public volatile boolean mDone = false;
		public volatile boolean mStarted = false;
		
		public ThumbAsyncTask(ListView List)
		{
			super();
			this.mList = List;
		}
		
        @Override
        protected void onPreExecute() {
      
        }
        
        
	    /**
	     * Finds the MediaStore image row whose DATA column equals the path, then fetches its mini
	     * thumbnail; returns null when no row matches or the lookup fails.
	     */
	    public Bitmap getBitmap(ContentResolver cr, String fileName)
	    {
	    	
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inDither = false;
	        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

	        final String SELECT_VERSION = MediaStore.Images.Media.DATA + " = ?";
	        Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                new String[] {MediaStore.Images.Media._ID}, SELECT_VERSION, new String[] {fileName}, null);

	        // For example "/sdcard/DCIM/a.jpg" drops its first seven characters and is retried as
	        // "/storage/sdcard0/DCIM/a.jpg".
	        if ((c == null || (c.getCount() == 0)) && fileName.startsWith("/sdcard"))
	        {
	        	if (c != null)
	        		c.close();
	        	// retry with the /storage/sdcard0 form of the path
	        	String replace = "/storage/sdcard0" + fileName.substring(7);
	        	c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		                new String[] {MediaStore.Images.Media._ID}, SELECT_VERSION, new String[] {replace}, null);
	        }
	        
	        Bitmap b = null;
	        // The cursor is closed in each branch once it is non-null.
	        if(c != null && c.getCount() != 0)
	        {
	                c.moveToFirst();
	                String fileId = c.getString(c.getColumnIndex(MediaStore.Images.Media._ID));
	                c.close();
	                if (fileId == null)
	                		return null;
	                long imageId = Long.parseLong(fileId);
	                try
	                {
	                	// Any failure here leaves b null, so the row keeps its plain icon.
	                	b = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
	                }
	                catch (Exception ex)
	                {
	                }
	        }
	        else if (c != null)
	                c.close();
	        return b;
	    }  

    @Override
    protected FileArrayAdapter doInBackground(FileArrayAdapter... fad) {
        // Set first, so a StopAsyncTask arriving after this point waits for the loop to finish.
        mStarted = true;
        FileArrayAdapter f = fad[0];

        try
        {
	        // getCount is read on each pass; StopAsyncTask waits for this loop before the adapter
	        // is cleared.
	        for (int i = 0; i < f.getCount(); i++) {
	        	if (isCancelled())
	        		break;
	        	
	            final FileNode fn = f.getItem(i);
	            // The class is stored on every item, but only items of the picture class go on to
	            // a thumbnail lookup.
	            fn.mFileClass = SuffixMap.staticMap.GetBaseFileClass(fn.Key);
	            if (fn.mFileClass != R.drawable.filepic)
	            	continue;
	            
	    		if (isCancelled())
	    			break;
	                
	            // The bitmap is cached on the node, so revisiting a folder reuses it only if the
	            // same node is kept.
	            if (fn.mTB == null)
	            {
	            	Log.d("ChooseFileDlg", "Convert:" + fn.Key + "," + fn.getVersion());
	            	fn.mTB = getBitmap(MainActivity.mThisActivity.getContentResolver(),fn.OrigKey);
	    	        Log.d("ChooseFileDlg", "Convert:-done:" + fn.Key );
	            }
	            
	            // wait until the item has been given a list position
	            boolean waitpost = true;
	            // A position of -1 means the row has none yet; poll every 100 ms until it has one
	            // or the task is cancelled.
	            while(!isCancelled() && waitpost)
	            {
	            	if (fn.mPosition != -1)
	            	{
	            		waitpost = false;
	            		break;
	            	}
	            	Thread.sleep(100);
	            }
	            
	            final int row = i;
	            MainActivity.mThisActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() 
					{
			            try
			            {
			            	int first =  mList.getFirstVisiblePosition();
			            	int last  =  mList.getLastVisiblePosition();
			            	// Only visible rows are redrawn; the child index is the row less the
			            	// first visible, e.g. row 12 with first 10 gives child 2.
			            	if ((row >= first) && (row <= last))
			            	{
				            	View v = mList.getChildAt(row-first);
				            	int position = FileArrayAdapter.GetPosition(v);
				            	if (position != -1)
				            	{
				            		// Rebinding only when the recycled view still carries this
				            		// item's position keeps a thumbnail from landing on another
				            		// row.
				            		if (position == fn.mPosition)
				            		{
				            			mList.getAdapter().getView(row, v, mList);
				            		}
				            	}
			            	}
			            }
			            catch (Exception ex)
			            {
				        	Log.d("ChooseFileDlg","Ex-1:" + ex.getMessage());
			            }
							
					}
	            });
	        }	
        }
        catch (Exception ex)
        {
        	Log.d("ChooseFileDlg","Ex:" + ex.getMessage());
        }
        // Set even after cancellation or an exception, so the wait in StopAsyncTask always ends.
        mDone = true;
		return fad[0];
    }


    @Override
    protected void onPostExecute(FileArrayAdapter f) {
    	// Not called for a cancelled task, which is why doInBackground also sets the flag.
    	mDone = true;
       
    }
}
}
