/*
 * Supplies one row per document page, each showing a page image fetched in the background. While
 * online, getView starts a ThumbAsyncTask for previewable file classes; otherwise it shows a
 * file-type icon. The task looks for the page in a preview cache folder on disk, then falls back
 * to an HTTP request to the service and writes a fresh download back into the cache. When the
 * first page arrives and reports more pages, the task appends a node for each further page. The
 * adapter passes its shared total to the parent fragment through mTotalPageCount.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalrenex.client.WcfClientLibBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PageItemArrayAdapter extends ArrayAdapter<FileNode> {	  
	
	public PageItemArrayAdapter(Context context) {		
		super(context, R.layout.pagerow, R.id.pagename);
    }
 
	/**
	 * Loads one page bitmap for one node and places it in the given TouchImageView on the UI
	 * thread.
	 */
	public class ThumbAsyncTask extends AsyncTask<TouchImageView, Integer, TouchImageView>
	{
		String mFile = "";
		public boolean mDone = false;
		int mFileClass = 0;
		int mWidth = 256;
		int mHeight = 256;
		int mPageCount = 1;
		int mTotalPageCount = 1;
		PageItemArrayAdapter mArrayAdapter;
		FileNode mFn = null;
		public ThumbAsyncTask (PageItemArrayAdapter pia, FileNode fn, int fileClass, int width, int height)
		{
			mFile = fn.cloudFullPath;
			mFileClass = SuffixMap.staticMap.GetBaseFileClass(fn.Key);
			mWidth = width;
			mHeight = height;
			mArrayAdapter = pia;
			// mPageCount holds the node's 1-based page index, not a count.
			mPageCount = fn.mPageIndex;
			mFn = fn;
			// Without an ETag, the last-modified value is used instead, so the cache folder name
			// still changes when the file changes.
			if (mFn.ETag == null || mFn.ETag.length() == 0)
				mFn.ETag = mFn.LastModified;
		}   
		
        @Override
        protected void onPreExecute() {
        }
        
        protected Bitmap GetPageImage()
        {
        	Bitmap b = GetPageImageFromLocalCache();
			if (b == null)
				b = GetPageImageFromCloud();
			return b;
        }
        
        /**
         * The cache layout is previewcache/s<path hash>_<ETag hash>_<width>/<page>_<total>_a.png.
         * A file named 3_12_a.png matches page 3 and sets the total to 12. Names that do not split
         * into exactly three parts are skipped, and any error, such as an unparsable number,
         * yields null so the cloud is tried.
         */
        protected Bitmap GetPageImageFromLocalCache()
        {
        	try
			{
				String path = GladSettings.GetConfigRoot() + "/previewcache";
				if (mFn != null)
					path += "/s" + mFile.hashCode() + "_" + mFn.ETag.hashCode() + "_" + mWidth;
				else
					path += "/s" + mFile.hashCode() + "_" + mWidth;
				File Contaimer = new File(path);
				String[] fList = Contaimer.list();
				// A missing folder makes list() return null, which counts as a cache miss.
				if (fList == null || fList.length == 0)
				{
					return null;
				}
				for (int i = 0; i < fList.length; i++)
				{
					String[] parts = fList[i].split("_");
					if (parts.length == 3)
					{
						int PageCount = Integer.parseInt(parts[0]);
						int TotalPage = Integer.parseInt(parts[1]);
						if (PageCount == mPageCount)
						{
							File f = new File(Contaimer, fList[i]);
							if (f.exists())
							{
								Bitmap bitmap = BitmapFactory.decodeFile(Contaimer + "/" + fList[i]);
								if (bitmap != null)
								{
									mTotalPageCount = TotalPage;
									return bitmap;
								}
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
			}
			return null;
        }
        
        protected Bitmap GetPageImageFromCloud()
        {
        	// The total is reset to 1, so a response without a page-count header means a single
        	// page.
        	mTotalPageCount = 1;
        	Bitmap b = null;
    		InputStream in;
    		try {
        		String Uri = MainActivity.mThisActivity.getMainAppcalition().getClient().UserEndPoint;
    			// The request base is the user endpoint cut just before /namespace. If that text
    			// is absent, substring throws and the method returns null.
    			int index = Uri.indexOf("/namespace");
    			int Height = mHeight;
    			// The height is raised to at least 11/8 of the width in integer math: width 800
    			// gives 1100, so a requested 900 becomes 1100.
    			if (Height < mWidth * 11 / 8)
    				Height = mWidth * 11 / 8;
    			Uri = Uri.substring(0, index);
    			String HashCode = "" + mFile.hashCode();
    			if (mFn.ETag != null)
    			{
    				HashCode += "_" + mFn.ETag.hashCode();
    			}
				// Pictures use the thumbnail endpoint with width only. Other classes ask the view
				// endpoint for a zero-based page, so page 1 is sent as p=0, together with a
				// session id built from the hashes.
				if (R.drawable.filepic == mFileClass)
				{
					Uri += "/storage/thumb.dn?w=" + mWidth + "&f=";
				}
				else
				{
					//get from cloud
    				Uri += "/storage/view.dn?m=1&w=" + mWidth + "&h=" + Height + "&sid=s" + HashCode + "&p="+(mPageCount-1)+"&f=";					
				}

				Uri += URLEncoder.encode(mFile.replace('+', ':').replace('#', '|'),"UTF-8");
				URL url = new URL(Uri);
				HttpURLConnection req = WcfClientLibBase.getHttpConnection(url);
				req.setRequestMethod("GET");
				req.setRequestProperty("x-glad-token", MainActivity.mThisActivity.getMainAppcalition().getClient().x_glad_token);
				
				in = req.getInputStream();
				// The header carries the document's page count; an unparsable value keeps the
				// total at 1.
				String sPageCount = req.getHeaderField("x-glad-pagecount");
				if (sPageCount != null)
				{
					try
					{
						mTotalPageCount = Integer.parseInt(sPageCount);
					}
					catch (Exception ex)
					{		
					}
					
				}
			} catch (Exception e) {
				return b;
			}

			// A decoding failure leaves b null, and the method then returns null without caching.
			try
			{
				b = BitmapFactory.decodeStream(in);
			}
			catch (Exception ex)
			{					
			}
			try
			{
				if (b != null) {
					//write the stream into cache again
					String path = GladSettings.GetConfigRoot()+ "/previewcache";				
					File f = new File(path);
					if (!f.exists())
						f.mkdirs();
					
					if (mFn != null)
						path += "/s" + mFile.hashCode() + "_" + mFn.ETag.hashCode() + "_" + mWidth;
					else
						path += "/s" + mFile.hashCode() + "_" + mWidth;
					f = new File(path);					
					if (!f.exists())
						f.mkdirs();
					
	    			path += "/" + mPageCount + "_" + mTotalPageCount + "_a.png";
					f = new File(path);
					// createNewFile returns false when the file already exists, so an existing
					// cache entry is never overwritten.
					boolean suc = f.createNewFile();
					if (suc)
					{
						FileOutputStream fOut = new FileOutputStream(f);
						b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						fOut.close();
					}
				}
			}
			catch (Exception ex)
			{						
			}
    		
        	return b;
        }
        
		/**
		 * Fetches on the pool thread and hands all view changes to the UI thread. A null bitmap
		 * leaves the loader image in place.
		 */
		@Override
		protected TouchImageView doInBackground(final TouchImageView... params) {		
			final TouchImageView f = params[0];		
			try
			{
				final Bitmap b = GetPageImage();
				if (b == null)
					return f;
				
				final TouchImageView view = f;
				MainActivity.mThisActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try
						{
							view.getLayoutParams().height = mHeight;
							view.getLayoutParams().width = mWidth;
							view.setImageBitmap(b);
							view.setScaleType(ImageView.ScaleType.CENTER);
							view.setScrollPosition(0, 0 - view.getScrollY());
							
    						mArrayAdapter.mTotalPageCount = mTotalPageCount;
    						// Only the first page expands the list, and only while it is the
    						// adapter's single row. A total of 4 appends nodes for pages 2, 3 and
    						// 4 that share the path, Key and Size; the copied Size lets later
    						// tasks start for those pages.
    						if (mPageCount == 1 && mArrayAdapter.getCount() == 1
    								&& mTotalPageCount > 1)
    						{
    							for (int i = 2; i <= mTotalPageCount; i++)
    							{
    								FileNode fn = new FileNode();
    								fn.mPageIndex = i;
    								fn.cloudFullPath = mFn.cloudFullPath;
    								fn.Key  = mFn.Key;
    								fn.Size = mFn.Size;
    								mArrayAdapter.add(fn);    								
    							}
    							
    							if (mTotalPageCount > 1)
    								mArrayAdapter.notifyDataSetChanged();
    						}						
						}
						catch (Exception ex)
						{
							Log.d("TaskManager", "Ex-1:" + ex.getMessage());
						}
				    }
				 });							
			}
			catch (Exception ex)
			{		
				Log.d("TaskManager", "Ex:" + ex.getMessage());
			}
			// mDone is set once the UI work is queued, which may be before that work has run.
			mDone = true;
			return params[0];
		}
		
		@Override 
		protected void onPostExecute(TouchImageView f) {
			mDone = true; 
		}
	}        
		
	/**
	 * Holds the image view from the most recent getView call.
	 */
	View mPicView = null;	
	
	/**
	 * Total pages of the open document; each finished task updates it, and every getView passes it
	 * to the parent.
	 */
	public int mTotalPageCount = 1;
	public FileFragment mParent = null;
	
	/**
	 * When non-zero, replaces the device width as the requested image width.
	 */
	public int mWidth = 0;
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		View v = super.getView(position, convertView, parent);
		
		FileNode fn = this.getItem(position);
		
		TouchImageView picView = (TouchImageView) v.findViewById(R.id.imageView1);
		mPicView = picView;
		LinearLayout mainfileview = (LinearLayout) v.findViewById(R.id.mainfileview);
		mainfileview.getViewTreeObserver();
		int FileClass = SuffixMap.staticMap.GetBaseFileClass(fn.Key.toLowerCase());
		
		// mParent must be set before rows are drawn, because this call sits outside the try block.
		mParent.SetPageInfo(mTotalPageCount, fn.mPageIndex);
		try
		{
			// Previews are requested only when connected and the file class is one of the listed
			// document, text, picture or PDF classes. A node with Size 0 keeps the loader image.
			if (Connectivity.isConnected(MainActivity.mThisActivity) && (R.drawable.filehtm == FileClass
					|| R.drawable.filetxt == FileClass ||
					R.drawable.filepic == FileClass 
					|| R.drawable.filexls == FileClass || R.drawable.fileppt == FileClass
					|| R.drawable.filedoc == FileClass || FileClass == R.drawable.filepdf))
			{
				float Width = MainActivity.DeviceWidth;				
				float Height = MainActivity.DeviceHeight - 40;
				if (mWidth != 0)
					Width = mWidth;
				picView.setImageResource(R.drawable.cubeloader);
				picView.setZoom(1.0f);				
	    		if (fn.Size != 0)
	    		{
	    			ThumbAsyncTask a = new ThumbAsyncTask(this, fn, FileClass, (int)Width, (int)Height);
	    			// THREAD_POOL_EXECUTOR lets several pages load at once instead of one after
	    			// another.
	    			a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TouchImageView[]{picView});
	    		}			
			}
			else
			{				
				picView.getLayoutParams().height = MainActivity.DeviceHeight - 40;
				picView.getLayoutParams().width = MainActivity.DeviceWidth;				
				picView.setScaleType(ImageView.ScaleType.CENTER);
				// Falls back to an icon named by the extension plus _128: notes.txt looks up
				// txt_128, while a name with no dot or only a leading dot gives just _128. When no
				// drawable matches, getIdentifier returns 0 and the file-class resource is used.
				String extension = "";
				int i1 = fn.Key.lastIndexOf('.');
				if (i1 > 0) {
					extension = fn.Key.substring(i1+1);
				}
				if (256 < MainActivity.DeviceHeight / 3
						&& 256 < MainActivity.DeviceWidth / 3)
					extension += "_128";
				else				
					extension += "_128";
			
				int resIdx = 0;
				if (MainActivity.PACKAGE_NAME != null)
					resIdx =MainActivity.mThisActivity.getResources().getIdentifier(extension, "drawable", MainActivity.PACKAGE_NAME);
				if (resIdx == 0)
					picView.setImageResource(FileClass);
				else
					picView.setImageResource(resIdx);															
			}			
		}
		catch (Exception ex)
		{		
		}						
        return v;
	}
}
