/*
 * Lets the user browse local storage, starting from a fixed list of common folders, tick files,
 * and hand the chosen nodes back through a callback together with a request id. Opening a folder
 * stores its path in the adapter and runs a background listing task, whose result fills the list
 * and then starts a second task that loads image thumbnails into whichever rows are on screen.
 * mPathNodes works as a back stack of the folders above the current one. Both the up button and
 * the home menu item pop it. Every navigation or exit first cancels the thumbnail task and waits
 * for it to stop.
 */
package com.dalrenex.cloud;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;

public class ChoseFileUploadDlg extends Fragment
{
	public TextView mEmptyText;
	public ListView mList;
	ImageButton mGoup;
	FileUploadArrayAdapter listAdapter = null;
	boolean mFolderOnly = false;
	String mTitle = "";
	boolean mUpload = false;
	Button mUploadBtn = null;
	public ChoseFileCallBack mCallback;

	/**
	 * Back stack of folders above CurrentNode. Entering a folder pushes the old CurrentNode, and
	 * going up pops and reloads the last one. The root list itself is never pushed, because
	 * CurrentNode is null there.
	 */
	ArrayList<FileNode> mPathNodes = new ArrayList<FileNode>();

	FileNode CurrentNode = null;
	/**
	 * Passed back unchanged to OnFilesChosed, so the caller can tell which request the chosen
	 * files answer.
	 */
	int mRequestId = 0;
	ThumbAsyncTask mThumTask = null;
	/**
	 * Holds the newest listing task. A finished task whose reference no longer matches this field
	 * has its result ignored.
	 */
	DirLocalAsyncTask mDirTask = null;

	TextView mItemSelected = null;
	Activity mContext = null;
	View mListContainer = null;
	View mProgress = null;
	
	void StopAsyncTask()
	{
		try
		{
			if (mThumTask == null)
				return;
			mThumTask.cancel(true);
			// This waits on the calling thread until the task's doInBackground has finished. It
			// relies on mDone being set at the end of doInBackground, because onPostExecute does
			// not run for a cancelled task. A task cancelled before it started never runs.
			while (mThumTask.mStarted && !mThumTask.mDone)
			{
				Thread.sleep(50);
			}
		}
		catch (Exception ee)
		{
		}
		mThumTask = null;
	}
	
	/**
	 * All defaults come from the static MainActivity.mThisActivity, so that must already be set
	 * when the fragment is built. ChoseFile can replace them afterwards.
	 */
	public ChoseFileUploadDlg()
	{
		mRequestId = 1;
		mTitle =MainActivity.mThisActivity.getString(R.string.mainactivity_select_file_to_upload);
		mUpload = true;
		mFolderOnly = false;
		mCallback = MainActivity.mThisActivity;
		mContext = MainActivity.mThisActivity;
	}

    @Override
    public void   onCreate(Bundle  savedInstanceState) 
    { 
        super.onCreate(savedInstanceState);
        
        // Add this line in order for this fragment to handle menu events.
        setHasOptionsMenu(true);
    }   
    
    @Override
    public void  onCreateOptionsMenu(Menu  menu,  MenuInflater  inflater)
    {
    	inflater.inflate(R.menu.upload_file_menu, menu);
    	MainActivity.mThisActivity.ShowUpButtonInstead(true);
    }
    
    @Override
    public boolean  onOptionsItemSelected(MenuItem  item)
    {
         
          // Handle item selection 
        boolean bRet = true;
          switch  (item.getItemId()) 
          { 
        // Example: from the root, open Camera (nothing is pushed, since CurrentNode was null),
        // then a subfolder (Camera is pushed). Home pops Camera and reloads it. Pressing home
        // again finds the stack empty and rebuilds the root list.
        case  android.R.id.home:
        {
                  if  (mPathNodes.size() == 0) 
                  {
                  	LoadRootList();
                  	break;
                  } 
                  FileNode fn = mPathNodes.remove(mPathNodes.size() -1); 
                  LoadFolderContent(fn);
                  break;
        }

        case R.id.upload_file_cancel:
        {
        	// The thumbnail task is stopped before the UI is restored, so it no longer posts icons
        	// into rows of a list that is going away.
        	StopAsyncTask();
        	MainActivity.mThisActivity.RestoreUI();
        }
        break;
          default: 
                bRet  = false;
          } 
          return  bRet;
                  
    }    
    
    
	public void setText(String t)
	{
		mTitleText.setText(t);
	}

	TextView mTitleText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// After setId the view can no longer be found by R.id.emptyText, so mEmptyText is the only
		// handle to it from here on.
		final int INTERNAL_EMPTY_ID = 0x00ff0001;
		
		View view = inflater.inflate(R.layout.chosefileupload, container, false);
		
		MainActivity.mThisActivity.ShowUpButtonInstead(true);

		// size the view to 90% of the visible window area
	    Rect displayRectangle = new Rect();
	    Window window = mContext.getWindow();
	    
	    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
	    // Example: a visible frame 1000 pixels high gives a minimum height of 900.
	    view.setMinimumHeight((int)(displayRectangle.height() * 0.9));	        
	    view.setMinimumWidth((int)(displayRectangle.width() * 0.9));
		
		mTitleText = (TextView) view.findViewById(R.id.titleText);
		setText(mTitle);
		// The title stays hidden, but setText still updates it on every navigation.
		mTitleText.setVisibility(View.GONE);
		
		mList = (ListView) view.findViewById(android.R.id.list);
		mListContainer = view.findViewById(R.id.listContainer);
		mProgress = view.findViewById(R.id.uploadProgress);

		mEmptyText = (TextView) view.findViewById(R.id.emptyText);
		mEmptyText.setId(INTERNAL_EMPTY_ID);
		mUploadBtn = (Button) view.findViewById(R.id.uploadfiles);
		mGoup = (ImageButton) view.findViewById(R.id.goup);
		mItemSelected = (TextView) view.findViewById(R.id.textViewItemSelected);

		listAdapter = new FileUploadArrayAdapter(getActivity());

		mList.setAdapter(listAdapter);
		// The callback is captured once here, so ChoseFile must run before the view is created for
		// its callback to be used.
		final ChoseFileCallBack callback = mCallback;
		try
		{
			Button cancelBtn = (Button) view.findViewById(R.id.cancel);
			cancelBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					StopAsyncTask();
					MainActivity.mThisActivity.RestoreUI();
				}
			});
		} catch (Exception ee)
		{
		}

		// The root list is built synchronously and starts no thumbnail task.
		LoadRootList();

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> l, View v, int position, long id)
			{
				FileNode fn = listAdapter.getItem(position);
				// Folder rows navigate at once, while file rows only toggle their selection.
				if (fn.IsFolder)
				{
					v.setBackgroundResource(R.color.selectblue);
					if (CurrentNode != null)
						mPathNodes.add(CurrentNode);
					LoadFolderContent(fn);
				} else
				{
					listAdapter.toggleSelectedNode(fn);

					// A non-negative index means the toggle just selected the file, and -1 means
					// it was deselected. The checkbox and background follow that result.
					int foundIndex = listAdapter.findNode(fn);
					ImageView icon = (ImageView) v.findViewById(R.id.fileIcon);
					final CheckBox selected = (CheckBox) v.findViewById(R.id.checkBoxSelected);
					if (selected != null)
					{
						selected.setChecked(foundIndex >= 0);
						if (foundIndex >= 0)
						{
							v.setBackgroundResource(R.color.selectblue);
						} else
						{
							v.setBackgroundResource(R.color.white);
						}
					}

					// The cached thumbnail is set on the row again so the icon stays on the image
					// after the row is redrawn.
					if (fn.mTB != null)
						icon.setImageBitmap(fn.mTB);
					updateInfoLine();
				}
			}
		});
		
		FloatingActionButton uploadFabBtn = (FloatingActionButton)view.findViewById(R.id.menu_upload_file_upload);
		if (uploadFabBtn != null)
		{
			uploadFabBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// An empty or null selection is refused with a message, and the dialog stays
					// open.
					if (listAdapter.selectedNodes == null || listAdapter.selectedNodes.size() == 0)
					{
						Snackbar snackbar = Snackbar.make(view, "Select at least one file to upload", Snackbar.LENGTH_LONG);
						snackbar.show();
			            return;
					}
					
					StopAsyncTask();
					// RestoreUI is guarded so that the callback still receives the selection even
					// if restoring the UI throws.
					try
					{
						MainActivity.mThisActivity.RestoreUI();
					} catch (Exception ee)
					{
					}

					callback.OnFilesChosed(mRequestId, listAdapter.selectedNodes);
				}
			});
		}
		
		try
		{
			// Unlike the floating button, this passes the selection on without checking that it
			// has any files.
			mUploadBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					StopAsyncTask();
					try
					{
						MainActivity.mThisActivity.RestoreUI();
					} catch (Exception ee)
					{
					}

					callback.OnFilesChosed(mRequestId, listAdapter.selectedNodes);
				}
			});
		} catch (Exception ee)
		{
		}

		try
		{
			// Same back-stack logic as the home menu item.
			mGoup.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
				      if  (mPathNodes.size() == 0) 
				      {
				      	LoadRootList();
				      	return;
				      } 
				      FileNode fn = mPathNodes.remove(mPathNodes.size() -1); 
				      LoadFolderContent(fn);
				}
			});
		} catch (Exception ee)
		{
		}

		return view;
	}

	/**
	 * Progress and list swap visibility. The null checks cover calls made before onCreateView has
	 * found these views.
	 */
	void showProgress()
	{
		if (mProgress != null)
		{
			mProgress.setVisibility(View.VISIBLE);
		}
		if (mListContainer != null)
		{
			mListContainer.setVisibility(View.GONE);
		}
	}

	void hideProgress()
	{
		if (mProgress != null)
		{
			mProgress.setVisibility(View.GONE);
		}
		if (mListContainer != null)
		{
			mListContainer.setVisibility(View.VISIBLE);
		}
	}

	void LoadFolderContent(FileNode ParentNode)
	{
		// The thumbnail task walks the adapter, so it is stopped before the adapter is cleared and
		// refilled.
		StopAsyncTask();
		CurrentNode = ParentNode;
		mGoup.setVisibility(View.VISIBLE);
		listAdapter.clear();
		// The title shows the node's display key, while currentDir gets the full path, which the
		// listing task reads.
		setText(mContext.getString(R.string.mainactivity_select_file_to_upload) + " - " + ParentNode.getKey());
		listAdapter.currentDir = ParentNode.getOrigKey();
		
		showProgress();
		DirLocalAsyncTask dirTask = new DirLocalAsyncTask();
		// Replacing mDirTask before the task starts makes any older listing still running discard
		// its result in onPostExecute.
		mDirTask = dirTask;
		dirTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,listAdapter);
	}

	private void updateInfoLine()
	{
		if (mItemSelected != null)
		{
			FileUploadArrayAdapter.InfoLine info = listAdapter.getInfoLine();

			// Example: 3 folders, 12 files and 2 ticked give "3 folders, 12 files (2 files
			// selected)".
			mItemSelected.setText(String.format("%d folders, %d files (%d files selected)", info.CountFolder, info.CountFile,
					info.CountSelected));
		}
	}

	void LoadRootList()
	{
		StopAsyncTask();
		mDirTask = null; // a listing still running is dropped, so its progress is hidden here
		hideProgress();
		setText(mTitle);
		mEmptyText.setVisibility(View.INVISIBLE);
		mList.setVisibility(View.VISIBLE);
		listAdapter.clear();
		CurrentNode = null;
		mGoup.setVisibility(View.INVISIBLE);

		// The root holds 3 to 6 entries. Camera, External Storage and Storage are always added,
		// while Music, Movies and Pictures are added only if they exist.
		String sdcardPath = Environment.getExternalStorageDirectory().getPath();  
		FileNode fn = new FileNode();
		fn.setIsFolder(true);
		fn.setKey("Camera");
		fn.setOrigKey(sdcardPath + "/DCIM/Camera");
		listAdapter.add(fn);

		File f = new File(sdcardPath + "/Music");
		if (f.exists())
		{
			fn = new FileNode();
			fn.setIsFolder(true);
			fn.setKey("Music");
			fn.setOrigKey(sdcardPath + "/Music");
			listAdapter.add(fn);
		}

		f = new File(sdcardPath + "/Movies");
		if (f.exists())
		{
			fn = new FileNode();
			fn.setIsFolder(true);
			fn.setKey("Movies");
			fn.setOrigKey(sdcardPath + "/Movies");
			listAdapter.add(fn);
		}

		f = new File(sdcardPath + "/Pictures");
		if (f.exists())
		{
			fn = new FileNode();
			fn.setIsFolder(true);
			fn.setKey("Pictures");
			fn.setOrigKey(sdcardPath + "/Pictures");
			listAdapter.add(fn);
		}

		fn = new FileNode();
		fn.setIsFolder(true);
		fn.setKey("External Storage");
		// Concatenating with an empty string turns the File into its path string.
		fn.setOrigKey(Environment.getExternalStorageDirectory() + "");
		listAdapter.add(fn);

		fn = new FileNode();
		fn.setIsFolder(true);
		fn.setKey("Storage");
		fn.setOrigKey("/storage");
		listAdapter.add(fn);
	}

	/**
	 * Lists the adapter's currentDir on a pool thread into its own fileList, and touches the
	 * shared adapter only in onPostExecute on the UI thread.
	 */
	public class DirLocalAsyncTask extends AsyncTask<FileUploadArrayAdapter, Integer, FileUploadArrayAdapter>
	{
		FileUploadArrayAdapter myArrayAdapter = null;
		String[] fList = null;

		ArrayList<FileNode> fileList = new ArrayList<FileNode>();

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected FileUploadArrayAdapter doInBackground(FileUploadArrayAdapter... dirFrag)
		{
			myArrayAdapter = dirFrag[0];

			try
			{
				String currentDir = myArrayAdapter.currentDir;
				File path = new File(currentDir);

				// File.list returns null for a path that is not a readable directory. The
				// resulting exception is caught, fileList stays empty, and the empty text is
				// shown.
				fList = path.list();
				for (int i = 0; i < fList.length; i++)
				{
					File sel = new File(path, fList[i]);
					FileNode fn = new FileNode();
					fn.setKey(fList[i]);
					fn.setOrigKey(sel.getPath());
					if (sel.isDirectory())
					{
						// Only files get a size and modified time, and folders leave both unset.
						fn.setIsFolder(true);
					} else
					{
						fn.setSize(sel.length());
						Date lastModified = new Date(sel.lastModified());
						fn.setLastModified(lastModified.toLocaleString());
					}

					fileList.add(fn);
				}

				// The order depends on how FileNode compares under the static
				// MainActivity.SortMode.
				if (MainActivity.SortMode != 0)
					Collections.sort(fileList);
				else
				{
					// no sort mode set: sort with mode 1, then restore it
					MainActivity.SortMode = 1;
					Collections.sort(fileList);
					MainActivity.SortMode = 0;
				}
			} catch (Exception e)
			{
			}

			return myArrayAdapter;
		}

		protected void onProgressUpdate(Integer... progress)
		{
		}

		protected void onPostExecute(FileUploadArrayAdapter result)
		{
			try
			{
				// A listing of a folder the user has already left adds nothing.
				if (this != mDirTask)
					return;
				if (fileList.size() > 0)
				{
					for (int i = 0; i < fileList.size(); i++)
					{
						listAdapter.add(fileList.get(i));
					}

					mEmptyText.setVisibility(View.GONE);
					mList.setVisibility(View.VISIBLE);
					// A thumbnail pass is started only when the folder has entries. The field
					// keeps it reachable for StopAsyncTask.
					mThumTask = new ThumbAsyncTask(mList);
					mThumTask.execute(listAdapter);
				} else
				{
					mEmptyText.setVisibility(View.VISIBLE);
					mList.setVisibility(View.GONE);
				}
				
				updateInfoLine();
				hideProgress();
			} catch (Exception ee)
			{
				Log.i("dir", "Exception " + ee.getMessage());
			}
		}
	}

	/**
	 * Walks the adapter in the background, caches a micro thumbnail on each image node, and posts
	 * it to the matching row if that row is on screen.
	 */
	public class ThumbAsyncTask extends AsyncTask<FileUploadArrayAdapter, Integer, FileUploadArrayAdapter>
	{
		/**
		 * Volatile because StopAsyncTask polls these flags from another thread. mStarted is set
		 * first in doInBackground, and mDone is set last.
		 */
		public volatile boolean mDone = false;
		public volatile boolean mStarted = false;
		ListView mList = null;

		public ThumbAsyncTask(ListView List)
		{
			mList = List;
		}

		protected void onPreExecute()
		{
		}

		/**
		 * Finds the image's MediaStore id by matching its file path, then asks for the micro
		 * thumbnail. It returns null if there is no match, no id, or the thumbnail call fails.
		 */
		public Bitmap getBitmap(ContentResolver cr, String fileName)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false; // disable dithering
			options.inPreferredConfig = Bitmap.Config.ARGB_8888; // set decoder color format
			Cursor cursor;
			String whereClause = MediaStore.Images.Media.DATA + "=?";
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
					whereClause, new String[] { fileName }, null);

			if (cursor == null || cursor.getCount() == 0)
			{
				// Example: "/sdcard/DCIM/a.jpg" is retried as "/storage/sdcard0/DCIM/a.jpg".
				if (fileName.startsWith("/sdcard"))
				{
					if (cursor != null)
						cursor.close();
					String realPath = "/storage/sdcard0" + fileName.substring("/sdcard".length());
					whereClause = MediaStore.Images.Media.DATA + " = ?";
					cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
							whereClause, new String[] { realPath }, null);
				}
			}

			if (cursor != null && cursor.getCount() != 0)
			{
				cursor.moveToFirst();

				String imageId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));

				cursor.close();

				if (imageId == null)
					return null;
				long imageIdLong = Long.parseLong(imageId);
				Bitmap bitmap = null;
				try
				{
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, imageIdLong, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				} catch (Exception ee)
				{
				}
				return bitmap;
			} else
			{
				if (cursor != null)
					cursor.close();
			}

			return null;
		}

		@Override
		protected FileUploadArrayAdapter doInBackground(FileUploadArrayAdapter... fad)
		{
			mStarted = true;
			FileUploadArrayAdapter f = fad[0];

			try
			{
				for (int i = 0; i < f.getCount() && !this.isCancelled(); i++)
				{
					final int row = i;
					final FileNode fn = f.getItem(i);

					// The file class is decided from the name's suffix, and only nodes classed as
					// pictures get a thumbnail.
					fn.mFileClass = SuffixMap.staticMap.GetBaseFileClass(fn.Key);

					if (fn.mFileClass == R.drawable.filepic)
					{
						if (!this.isCancelled())
						{
							// A thumbnail already cached on the node is reused rather than decoded
							// again.
							if (fn.mTB == null)
							{
								Log.d("ChoseFileUploadDlg", "Convert:" + fn.Key + "," + fn.getVersion());
								fn.mTB = getBitmap(MainActivity.mThisActivity.getContentResolver(), fn.OrigKey);
								Log.d("ChoseFileUploadDlg", "Convert:-done:" + fn.Key);
							}

							// wait until the row has been given a position in the list
							while (!this.isCancelled())
							{
								if (fn.mPosition != -1)
									break;
								Thread.sleep(100);
							}

							MainActivity.mThisActivity.runOnUiThread(new Runnable()
							{
								public void run()
								{
									try
									{
										int iFirst = mList.getFirstVisiblePosition();
										int iLast = mList.getLastVisiblePosition();
										// Rows are matched by list position. Example: row 7 with
										// first visible position 5 is child index 2.
										if (row >= iFirst && row <= iLast)
										{
											View view = mList.getChildAt(row - iFirst);
											String OrigKey = (String) view.getTag();
											// The row's tag holds the path it currently shows. A
											// mismatch means the view now belongs to another node,
											// so the icon is not touched.
											if (fn.OrigKey.equals(OrigKey) == false)
											{
												// row no longer match, probably a scroll happen
											} else
											{
												ImageView icon = (ImageView) view.findViewById(R.id.fileIcon);
												if (fn.mTB != null)
												{
													if (icon != null)
														icon.setImageBitmap(fn.mTB);
												}
											}
										}
									} catch (Exception ee)
									{
										Log.d("ChoseFileUploadDlg", "Ex-1:" + ee.getMessage());
									}
								}
							});
						} else
							break;
					}
				}
			} catch (Exception ee)
			{
				Log.d("ChoseFileUploadDlg", "Ex:" + ee.getMessage());
			}
			// Set here as well as in onPostExecute, because onPostExecute does not run once the
			// task is cancelled, and StopAsyncTask waits on this flag.
			mDone = true;
			return fad[0];
		}

		@Override
		protected void onPostExecute(FileUploadArrayAdapter f)
		{
			mDone = true;
		}
	}

	/**
	 * Only stores values that the view and callbacks read later. It must be called before the view
	 * is created to take full effect.
	 */
	public void ChoseFile(Activity theContext, FragmentManager fm, ChoseFileCallBack callback, int RequestId, String title)
	{
		mTitle =title;
		mUpload = true;
		mFolderOnly = false;
		mRequestId = RequestId;
		mCallback = callback;
		mContext = theContext;
		
	}
	
}
