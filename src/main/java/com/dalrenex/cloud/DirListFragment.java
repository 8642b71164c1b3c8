/*
 * Shows one cloud directory as a list and lets the user browse, preview, share and reorganise its
 * entries. onAttach takes the activity as MainActivityCallBack. onCreate picks the directory and
 * starts a DirAsyncTask load, and onCreateView binds the views and buttons. setListShown swaps
 * between the progress and list containers. ThumbAsyncTask fetches thumbnails in the background
 * and redraws the visible rows on the UI thread. Static fields on MainActivity act as shared state
 * across every instance: the pending copy or cut node, the upload-action flag, the view and sort
 * modes. updateFabButtonStatusAndActionBarStatus sets the floating buttons and action bar from
 * that state.
 */
package com.dalrenex.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.dalrenex.client.WcfClientLibBase;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class DirListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Path of the shown directory relative to the root, where an empty string means the root.
	 * Child paths are built from it, and its hashCode is the group id that tags this fragment's
	 * context menu items.
	 */
	public String currentDir = "";
	/**
	 * At most one thumbnail task is kept here. StopAsyncTask clears it before StartAsyncTask
	 * creates another.
	 */
	ThumbAsyncTask mThumTask = null;
	public ListView mList;	
	ArrayAdapter<FileNode> listAdapter = null;
	public FrameLayout mRightPanel = null;
	/**
	 * Set in onCreateView to the right panel's pixel width, then handed to each FileFragment
	 * opened in that panel.
	 */
	public int mRightWidth = 0;
	SwipeRefreshLayout mSwipeRefresh = null;
	FloatingActionMenu mFabMenu = null;
	FloatingActionButton mUploadIntentButton = null;
	FloatingActionButton mPasteButton = null;
	RelativeLayout mRelativeLayout = null;
	TableRow mDisconnectTableRow = null;

	public String getCurrentDir() {
		return currentDir;
	}

	public void setCurrentDir(String currentDir) {		
		this.currentDir = currentDir;
	}

	/**
	 * Cancels the task through AsyncTask and through its own mCancelled flag, because
	 * doInBackground checks both. It then polls mDone at most 10 times, 50 ms apart, so it waits
	 * no more than about 500 ms. Any exception, such as an interrupted sleep, is swallowed, and
	 * the field is still set to null, so a late-finishing task is simply dropped.
	 */
	void StopAsyncTask()
	{
		try
		{
		if (mThumTask == null)
			return;		
			mThumTask.cancel(true);
		mThumTask.mCancelled = true;		
		for (int i = 0; i < 10; i++)
		{
			if (mThumTask.mDone)
				break;
			Thread.sleep(50);
		}		
		}
		catch (Exception e)
		{
		}
		mThumTask = null;
	}

	/**
	 * Does nothing during an upload action or in view mode 1. Stopping the old task first keeps a
	 * single task touching the list. The list's current pixel width becomes the thumbnail width
	 * sent to the server. The thread-pool executor lets this task run alongside the directory load
	 * instead of queuing behind it.
	 */
	public void StartAsyncTask() {
		if (MainActivity.mThisActivity.mUploadAction || MainActivity.ViewMode == 1)
			return;
		MainActivity.mThisActivity.getMainAppcalition().getClient();
		StopAsyncTask();
		mThumTask = new ThumbAsyncTask(mList, mList.getWidth());
		mThumTask.executeOnExecutor(
		AsyncTask.THREAD_POOL_EXECUTOR, (DirArrayAdapter)listAdapter);
	}

	public DirListFragment() {
		currentDir = "";
		Log.i("dir", ">>>>>>>>>>    >>>>>>>> new dirlist fragment");
	}

	public MainActivityCallBack callbackMain;

	private ProgressDialog progressBar;

	/**
	 * The directory is resolved in a fixed order: saved state first, then fragment arguments,
	 * which override it, then null becomes an empty string. The adapter is built for that
	 * directory before the load starts, so the load has an adapter to fill.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("dir", "onCreate " + currentDir );

		// Makes the framework call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);

		if (savedInstanceState != null)
			currentDir = savedInstanceState.getString("currentDir");

		if (getArguments() != null)
			currentDir = getArguments().getString("currentDir");

		if (currentDir == null)
			currentDir = "";

		listAdapter = new DirArrayAdapter(getActivity(), currentDir);
		setListAdapter(listAdapter);

		RefreshDirFromCache();

	}
	
	/**
	 * In normal mode only the cancel item is hidden. While an upload action or a copy/cut is
	 * pending, refresh, change-view and sort are hidden instead, and cancel stays. A missing item
	 * is skipped rather than dereferenced.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{		
		inflater.inflate(R.menu.dirfrag_menu, menu);
		MainActivity.mThisActivity.ShowUpButtonInstead(false);
		if (MainActivity.mThisActivity.mUploadAction == false && MainActivity.mCurrentCopyFileNode == null && MainActivity.mCurrentCutFileNode == null)
		{	
			MenuItem item = menu.findItem(R.id.dirfrag_cancel_intent);
			if (item != null)
			{
				item.setVisible(false);
			}
		}
		else
		{
			MenuItem item = menu.findItem(R.id.dirfrag_refresh);
			if (item != null)		
				item.setVisible(false);
			item = menu.findItem(R.id.dirfrag_change_view);
			if (item != null)		
				item.setVisible(false);
			item = menu.findItem(R.id.dirfrag_sort);
			if (item != null)			
				item.setVisible(false);			
		}
	}


	/**
	 * Tracks which container is visible so setListShown can skip a call that changes nothing.
	 * onCreateView sets it to true to match the inflated layout, which makes the first
	 * setListShown(false) actually swap.
	 */
	boolean mListShown;
	View mProgressContainer;
	View mListContainer;

	/**
	 * Crossfades the progress and list containers when animate is true. The early return keeps
	 * repeated calls from replaying the animations. The floating menu is enabled only while the
	 * list is shown. The long-press hint appears once per process, because MainActivity.mShowHint
	 * is static. Showing the list also stops any swipe-refresh spinner.
	 */
	public void setListShown(boolean shown, boolean animate) {
		if (mListShown == shown) {
			return;
		}
		mListShown = shown;
		if (shown) {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
			if (mFabMenu != null)
				mFabMenu.setEnabled(true);
			if (!MainActivity.mShowHint)
			{
				MainActivity.mShowHint = true;				
				showAlertSnackBar("Long press an item for more actions");
			}
			
			setSwipeRefreshDone();			
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			mProgressContainer.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the list's space in the layout while the progress
			// view covers it.
			mListContainer.setVisibility(View.INVISIBLE);
			if (mFabMenu != null)
				mFabMenu.setEnabled(false);
		}
	}
	
	/**
	 * Routes ListFragment's standard call onto the custom containers, with animation.
	 */
	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}
	
	public void setSwipeRefreshDone()
	{
		if (mSwipeRefresh != null)
			mSwipeRefresh.setRefreshing(false);
	}

	/**
	 * The swipe gesture reloads through the activity. The spinner is stopped later in
	 * setListShown(true) through setSwipeRefreshDone.
	 */
	@Override
	public void onRefresh() {
		callbackMain.refreshCurrentFragment();
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int INTERNAL_EMPTY_ID = 0x00ff0001;

		View root = inflater.inflate(R.layout.dir, container, false);

		// The layout's empty view is given this fixed id before the list and containers are looked
		// up.
		root.findViewById(R.id.internalEmpty).setId(INTERNAL_EMPTY_ID);

		// ListFragment needs the list to carry android.R.id.list.
		mList = (ListView)root.findViewById(android.R.id.list);		
		mListContainer = root.findViewById(R.id.listContainer);
		mProgressContainer = root.findViewById(R.id.progressContainer);

		mRightPanel = (FrameLayout)root.findViewById(R.id.rightview);		

		mListShown = true;

		mSwipeRefresh = (SwipeRefreshLayout)root.findViewById(R.id.swiperefresh);
		mSwipeRefresh.setOnRefreshListener(this);
		
		mRelativeLayout = (RelativeLayout)root.findViewById(R.id.dir_fab_relativeLayout);
		
		// A long press on a row now calls onCreateContextMenu.
		registerForContextMenu(mList);		
	    WindowManager wm = (WindowManager) MainActivity.mThisActivity.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	    int y = size.y;
		
	    ViewGroup.LayoutParams params;
		
		params = mRightPanel.getLayoutParams();		
		// The right panel takes 61.8% of the screen width. For example, a 1080 px wide display
		// gives (int)(1080 * 0.618) = 667 px.
		params.width = (int)(width * 0.618);
		mRightWidth = params.width;
		mRightPanel.setLayoutParams(params);

		// An exception while wiring this button is ignored so the rest of the view setup still
		// runs. The later try blocks follow the same pattern.
		try {
			ImageButton shareBtn = (ImageButton)root.findViewById(R.id.menu_share);
			// Sharing the current directory is offered only below the root, and it passes a size
			// of 0. At the root, and in any upload action, the button is disabled and removed from
			// the layout.
			if (currentDir.equals("") == false)
				shareBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						callbackMain.ShareEx(currentDir, 0L, true);
					}
				});				
			else
			{
				shareBtn.setClickable(false);
				shareBtn.setEnabled(false);
				shareBtn.setVisibility(View.GONE);
			}
			if (MainActivity.mThisActivity.mUploadAction)
			{				
				shareBtn.setClickable(false);
				shareBtn.setEnabled(false);
				shareBtn.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
		}
				
		
		mFabMenu = (FloatingActionMenu)root.findViewById(R.id.menu_dirfab);
		mPasteButton = (FloatingActionButton)root.findViewById(R.id.menu_intent_paste);
		mUploadIntentButton = (FloatingActionButton)root.findViewById(R.id.menu_intent_upload);
		// In normal mode the menu offers add-file, add-folder and camera actions. In upload mode
		// the menu and paste button are removed, and the upload button finishes the upload intent
		// into this directory.
		if (MainActivity.mThisActivity.mUploadAction == false)
		{
			FloatingActionButton fabBtn = (FloatingActionButton)root.findViewById(R.id.menu_add_from_folder);
			fabBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentManager fm = getChildFragmentManager(); 
					
						MainActivity.mThisActivity.addFileToCurrentFolder(fm);
					
				}
			});
			
			fabBtn = (FloatingActionButton)root.findViewById(R.id.menu_add_folder);
			fabBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity.mThisActivity.addFolder();					
				}
			});
			
			fabBtn = (FloatingActionButton)root.findViewById(R.id.menu_add_from_camera);
			fabBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity.mThisActivity.FinishCameraIntent();					
				}
			});
						
			mFabMenu.setVisibility(View.VISIBLE);
		}
		else
		{
			mFabMenu.setVisibility(View.GONE);
			mPasteButton.setVisibility(View.GONE);
			mUploadIntentButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity.mThisActivity.FinishUploadIntent();					
				}
			});
		}
		
		try {
			ImageButton refbtn = (ImageButton)root.findViewById(R.id.menu_refresh);
			refbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					callbackMain.refreshCurrentFragment();
				}
			});
			if (MainActivity.mThisActivity.mUploadAction)
			{				
				refbtn.setClickable(false);
				refbtn.setEnabled(false);
				refbtn.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
		}
		
		try {
			// Builds the sort popup each time it is clicked. Title and date are checkable, and the
			// one matching SortMode 1 or 2 is checked. Any other value leaves both unchecked.
			// Picking one stores the mode in the static SortMode and reloads the current fragment.
			final ImageButton menuBtn = (ImageButton) root.findViewById(R.id.btn_menu);
			menuBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//Creating the instance of PopupMenu				    
					PopupMenu popup = new PopupMenu(MainActivity.mThisActivity, menuBtn);
										
					//Inflating the Popup using xml file
					popup.getMenuInflater().inflate(R.menu.sort_menu, popup.getMenu());
					
					popup.getMenu().findItem(R.id.menu_sorttitle).setCheckable(true);
					popup.getMenu().findItem(R.id.menu_sortdate).setCheckable(true);					
					
					if (MainActivity.SortMode == 1)					
						popup.getMenu().findItem(R.id.menu_sorttitle).setChecked(true);
					if (MainActivity.SortMode == 2)
						popup.getMenu().findItem(R.id.menu_sortdate).setChecked(true);					
					
					//registering popup with OnMenuItemClickListener
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {

							if (item.getItemId() == R.id.menu_sorttitle)
							{								
								MainActivity.SortMode = 1;
								callbackMain.refreshCurrentFragment();							
							}
							else if (item.getItemId() == R.id.menu_sortdate)
							{								
								MainActivity.SortMode = 2;
								callbackMain.refreshCurrentFragment();
							}							
							return true;
						}

					});

					popup.show(); //showing popup menu
				}
			});
			if (MainActivity.mThisActivity.mUploadAction)
			{				
				menuBtn.setClickable(false);
				menuBtn.setEnabled(false);
				menuBtn.setVisibility(View.GONE);
			}
			} catch (Exception e) {
		}
		
		final ImageButton listViewBtn = (ImageButton)root.findViewById(R.id.menu_listview);
		final ImageButton iconViewBtn = (ImageButton)root.findViewById(R.id.menu_iconview);
		
		
		// Only the button for switching away from the current mode is shown: the icon button in
		// mode 1, otherwise the list button. Both are hidden during an upload action.
		if (MainActivity.ViewMode == 1)
		{
			iconViewBtn.setVisibility(View.VISIBLE);
			listViewBtn.setVisibility(View.GONE);
		}		
		else
		{
			iconViewBtn.setVisibility(View.GONE);
			listViewBtn.setVisibility(View.VISIBLE);
		}
		if (MainActivity.mThisActivity.mUploadAction)
		{				
			iconViewBtn.setVisibility(View.GONE);
			listViewBtn.setVisibility(View.GONE);				
		}
		
		
		try {
			// Switches to mode 1 with the listrow layout, invalidates the rows and notifies the
			// adapter, then asks the activity to Reset. This handler does not change the buttons'
			// visibility itself.
			listViewBtn.setOnClickListener(new View.OnClickListener() {
								
				@Override
				public void onClick(View v) {
					MainActivity.ViewMode = 1;
					MainActivity.ViewRc = R.layout.listrow;
					mList.invalidateViews();
					listAdapter.notifyDataSetChanged();
					mList.refreshDrawableState();
					MainActivity.mThisActivity.Reset();
				}
			});
		} catch (Exception e) {
		}		
		
		try {
			iconViewBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Swaps the two buttons before switching to mode 0 with the row layout.
					iconViewBtn.setVisibility(View.GONE);
					listViewBtn.setVisibility(View.VISIBLE);
					MainActivity.ViewMode = 0;
					MainActivity.ViewRc = R.layout.row;
					mList.invalidateViews();
					listAdapter.notifyDataSetChanged();
					mList.refreshDrawableState();
					MainActivity.mThisActivity.Reset();
				}
			});
		} catch (Exception e) {
		}
		
		try {
			Button utbtn = (Button)root.findViewById(R.id.menu_uploadtot);
			utbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity.mThisActivity.FinishUploadIntent();
				}
			});
			// This text button appears only during an upload action.
			if (!MainActivity.mThisActivity.mUploadAction)
	 		{				
				utbtn.setClickable(false);
				utbtn.setEnabled(false);
				utbtn.setVisibility(View.GONE);
	 		}
			utbtn.setTextColor(Color.WHITE);
		} catch (Exception e) {
		}
		
		try {			
			ImageButton butbtn = (ImageButton)root.findViewById(R.id.menu_uploadto);
			butbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity.mThisActivity.FinishUploadIntent();					
				}
			});
			// Always disabled and hidden once its listener is set.
			butbtn.setClickable(false);
			butbtn.setEnabled(false);
			butbtn.setVisibility(View.GONE);
		} catch (Exception e) {
		}
		
		// If a copy or cut is pending, the paste button starts out in place of the floating menu.
		// The sync call at the end of this method sets the final state anyway.
		if(MainActivity.mCurrentCopyFileNode != null || MainActivity.mCurrentCutFileNode != null)
		{
			mFabMenu.setVisibility(View.INVISIBLE);
			mUploadIntentButton.setVisibility(View.INVISIBLE);
			mPasteButton.setVisibility(View.VISIBLE);
		}
		
		// Pastes into the current directory. A pending copy wins if both fields are set. The last
		// MoveFile argument is true for copy and false for cut. On a null or failed result a toast
		// is shown and the pending node is kept, so the paste can be retried. On success both
		// pending fields are cleared, the fragment is refreshed and the controls return to normal
		// mode.
		mPasteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(MainActivity.mCurrentCopyFileNode != null)
				{
					com.dalrenex.cloud.Result r = AsyncMoveFile.MoveFile(MainActivity.mCurrentCopyFileNode.cloudFullPath, MainActivity.mThisActivity.getCurrentDirEx(), true);
					if (r == null)
						showAlert("Copy failed");
					else if (r.isSuccess() == false)
						showAlert("Copy failed:" + r.getReason());
					else
					{						
						MainActivity.mCurrentCopyFileNode = null;
						MainActivity.mCurrentCutFileNode = null;	
						MainActivity.mThisActivity.refreshCurrentFragment();
						updateFabButtonStatusAndActionBarStatus();
				    }
				}
				else if (MainActivity.mCurrentCutFileNode != null)
				{
					com.dalrenex.cloud.Result r = AsyncMoveFile.MoveFile(MainActivity.mCurrentCutFileNode.cloudFullPath, MainActivity.mThisActivity.getCurrentDirEx(), false);
					if (r == null)
						showAlert("Copy failed");
					else if (r.isSuccess() == false)
						showAlert("Copy failed:" + r.getReason());
					else
					{						
						MainActivity.mCurrentCopyFileNode = null;
						MainActivity.mCurrentCutFileNode = null;
						MainActivity.mThisActivity.refreshCurrentFragment();
						updateFabButtonStatusAndActionBarStatus();
				    }
				}
				
			}
		});
		
		try
		{
			Button butbtn = (Button)root.findViewById(R.id.menu_cancel);
			butbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity.mThisActivity.CancelIntent();					
				}
			});
			// Like the upload button above, cancel appears only during an upload action.
			if (!MainActivity.mThisActivity.mUploadAction)
			{				
					butbtn.setClickable(false);
					butbtn.setEnabled(false);
					butbtn.setVisibility(View.GONE);					
			}
			butbtn.setTextColor(Color.WHITE);
		} catch (Exception e) {
		}
		
		mDisconnectTableRow = (TableRow)root.findViewById(R.id.disctableRow);
		
		// Brings the buttons and action bar in line with the current mode before the view is
		// returned.
		updateFabButtonStatusAndActionBarStatus();
		
		return root;
	}
	
	public void updateFabButtonStatusAndActionBarStatus()
	{
		// Posting to the UI thread lets this be called from any thread.
		MainActivity.mThisActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateFabButtonStatusAndActionBarStatusInternal();	
			}
		});		
	}
	
	public void updateDisconnectRow()
	{
		// Does nothing until onCreateView has found the row.
		if(mDisconnectTableRow != null)
		{
			if (Connectivity.isConnected(MainActivity.mThisActivity))
				mDisconnectTableRow.setVisibility(View.GONE);
			else
					mDisconnectTableRow.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Chooses one of three modes in this order: upload action, then no pending copy or cut
	 * (normal), else paste pending. Each mode sets the home/up buttons, the subtitle and which one
	 * of the floating menu, paste button and upload button is visible. Any exception leaves the
	 * remaining UI as it was.
	 */
	public void updateFabButtonStatusAndActionBarStatusInternal()
	{
		updateDisconnectRow();
		
		try{
		if(MainActivity.mThisActivity.mUploadAction)
		{
		if (MainActivity.mThisActivity.getSupportActionBar() != null)
    	{
			MainActivity.mThisActivity.getSupportActionBar().setHomeButtonEnabled(false);
			MainActivity.mThisActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			MainActivity.mThisActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
			MainActivity.mThisActivity.getSupportActionBar().setSubtitle("browse to a folder and click upload button to complete action");
    	}
		
		mFabMenu.setVisibility(View.INVISIBLE);
		mPasteButton.setVisibility(View.INVISIBLE);
		mUploadIntentButton.setVisibility(View.VISIBLE);
		Log.i("paste", "updateFabButtonStatusAndActionBarStatus - Upload Intent Button visible > " + currentDir);
		}
		else if (MainActivity.mCurrentCutFileNode == null && MainActivity.mCurrentCopyFileNode == null)
		{
			MainActivity.mThisActivity.getSupportActionBar().setHomeButtonEnabled(true);
			MainActivity.mThisActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			MainActivity.mThisActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
			MainActivity.mThisActivity.getSupportActionBar().setSubtitle("");
			
			mFabMenu.setVisibility(View.VISIBLE);
			mPasteButton.setVisibility(View.INVISIBLE);
			mUploadIntentButton.setVisibility(View.INVISIBLE);
			Log.i("paste", "updateFabButtonStatusAndActionBarStatus - Fab Menu Button visible > " + currentDir);
		}
		else
		{
			MainActivity.mThisActivity.getSupportActionBar().setHomeButtonEnabled(false);
			MainActivity.mThisActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			MainActivity.mThisActivity.getSupportActionBar().setDisplayShowHomeEnabled(false);
			MainActivity.mThisActivity.getSupportActionBar().setSubtitle("browse to a folder and click paste button to complete action.");
			
			mFabMenu.setVisibility(View.INVISIBLE);
			mPasteButton.setVisibility(View.VISIBLE);
			mUploadIntentButton.setVisibility(View.INVISIBLE);
			Log.i("paste", "updateFabButtonStatusAndActionBarStatus - Paste Button visible > " + currentDir);
		}
		
		// Redraws the container holding the floating buttons after their visibility changes.
		if (mRelativeLayout != null)
		{
			mRelativeLayout.invalidate();
			Log.i("paste", "updateFabButtonStatusAndActionBarStatus - relative UI invalidate > " + currentDir);
		}
		}catch(Exception ex){
			
		}
	}
	/**
	 * Toggles between the two modes: mode 1 goes to the icon view (mode 0), and any other value
	 * goes to the list view (mode 1).
	 */
	public void changeViewMode() {
		if (MainActivity.ViewMode == 1)			
			setIconView();
		else
			setListView();
	}
	
	public void setListView() {
		MainActivity.ViewMode = 1;
		MainActivity.ViewRc = R.layout.listrow;
		mList.invalidateViews();
		listAdapter.notifyDataSetChanged();
		mList.refreshDrawableState();
		MainActivity.mThisActivity.Reset();
	}
	public void setIconView() {
		MainActivity.ViewMode = 0;
		MainActivity.ViewRc = R.layout.row;
		mList.invalidateViews();
		listAdapter.notifyDataSetChanged();
		mList.refreshDrawableState();
		MainActivity.mThisActivity.Reset();
	}

	@Override 
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// When disconnected, a toast is shown and no items are added, so no menu appears.
		if (!Connectivity.isConnected(MainActivity.mThisActivity))
			showAlert("Client not connected");
		else
		{	
			Log.i("paste", "create context menu current dir >" + currentDir);
			ListView list = (ListView) v;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			int position = info.position;
			FileNode fn = (FileNode) list.getItemAtPosition(position);
			// The pressed node is kept in a static field for onContextItemSelected, because the
			// handler reads it from there rather than through its position.
			MainActivity.mCurrentFileNode = fn;
			menu.setHeaderTitle(fn.Key);
			// the group id ties the menu items to the fragment of this directory
			int dirHash =  currentDir.hashCode();
			// Folders get Share, Rename and Paste. Files get Share, Rename, Delete, Cut and Copy.
			// The item ids 0 to 5 are the cases matched in onContextItemSelected. The header icon
			// follows the folder attribute, with the plain folder icon as the fallback.
			if (fn.IsFolder)
			{
				int iconResourceId = R.drawable.tint_folder2;
				if (fn.Attribute == FileNode.ATTR_LOCAL)
		   	 	    iconResourceId = R.drawable.tint_pcfolder;
		   	 	else if (fn.Attribute == FileNode.ATTR_PEERSHARE)
		   	 	    iconResourceId = R.drawable.tint_sharefolder;
		   	 	else if (fn.Attribute == FileNode.ATTR_SHARE)
		   	 	    iconResourceId = R.drawable.tint_teamfolder;
		   	 	else if (fn.Attribute == FileNode.ATTR_PEERSHAREROOT)
		   	 	    iconResourceId = R.drawable.tint_sharerootfolder;
		   	 	else if (fn.Attribute == FileNode.ATTR_VERSIONED)
		   	 	    iconResourceId = R.drawable.tint_folderver;
		   	 	else if (fn.Attribute == FileNode.ATTR_ATTACHED)
		   	 	    iconResourceId = R.drawable.tint_cloudfolder;
		   	 	else
		   	 		iconResourceId = R.drawable.tint_folder2;
				menu.setHeaderIcon(iconResourceId);
				menu.add(dirHash, 0, 0, "Share");
				menu.add(dirHash, 1, 1, "Rename");		
				menu.add(dirHash, 5, 2, "Paste");						
			}
			else
			{
				// The file class from SuffixMap is used directly as a drawable resource id for the
				// header icon.
				int FileClass = SuffixMap.staticMap.GetFileClass(fn.Key);				
				menu.setHeaderIcon(FileClass);
				menu.add(dirHash, 0, 0, "Share");
				menu.add(dirHash, 1, 1, "Rename");		
				menu.add(dirHash, 2, 2, "Delete");
				menu.add(dirHash, 3, 3, "Cut");
				menu.add(dirHash, 4, 4, "Copy");
			}			
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)	
	{
		boolean flag = false;
		Log.i("paste", "context menu current dir >" + currentDir);
		int dirHash =  currentDir.hashCode();
		// For items from another fragment's menu the method returns false, so the framework keeps
		// offering the selection to other fragments.
		if (dirHash == item.getGroupId())
		{
			Log.i("paste", "context menu current dir - Accepted >" + currentDir);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			int position = info.position;
			FileNode fn = MainActivity.mCurrentFileNode;			
			
			
			switch (item.getItemId())
			{
				case 0: //Share
					{
					String Container = "";
					// The share container is the path before the last slash. For example,
					// "a/b/c.txt" gives "a/b", and a path with no slash gives an empty container.
					int index = fn.cloudFullPath.lastIndexOf('/');
					if (index != -1)
						Container = fn.cloudFullPath.substring(0, index);
					MainActivity.mThisActivity.ShareFileFolder(fn.cloudFullPath, fn.IsFolder, Container, fn.Size);
					}
					flag = true;
					break;
				case 1: MainActivity.mThisActivity.RenameFile(fn.cloudFullPath); flag = true; break;
				case 2:
					// Refreshes the listing right after asking the activity to delete the entry.
					MainActivity.mThisActivity.DeleteFile(fn.cloudFullPath, fn.Size);
					MainActivity.mThisActivity.refreshCurrentFragment();
					flag = true;
				break;
				case 3:		//Cut
					// Cut and copy are exclusive: setting one clears the other.
					// invalidateOptionsMenu makes onCreateOptionsMenu run again and hide refresh,
					// view and sort while the paste is pending.
					MainActivity.mCurrentCutFileNode = fn;
					MainActivity.mCurrentCopyFileNode = null;
					mPasteButton.setVisibility(View.VISIBLE);
					MainActivity.mThisActivity.invalidateOptionsMenu();
					updateFabButtonStatusAndActionBarStatus();	
					Log.i("paste", "context menu - cut - Paste Button visible > " + currentDir);
					flag = true;
				break;
				case 4:		//Copy
					MainActivity.mCurrentCopyFileNode = fn;
					MainActivity.mCurrentCutFileNode = null;
					mPasteButton.setVisibility(View.VISIBLE);
					MainActivity.mThisActivity.invalidateOptionsMenu();
					updateFabButtonStatusAndActionBarStatus();
					Log.i("paste", "context menu - copy - Paste Button visible > " + currentDir);
					flag = true;
				break;
				// Pastes into the long-pressed folder rather than the current directory. A
				// successful copy clears the pending copy. The cut branch clears the pending cut
				// and refreshes after the attempt whatever the result.
				case 5:		//Paste
						if (MainActivity.mCurrentCopyFileNode != null)
						{
							com.dalrenex.cloud.Result r = AsyncMoveFile.MoveFile(MainActivity.mCurrentCopyFileNode.cloudFullPath, fn.cloudFullPath, true);
							if (r == null)
								showAlert("Copy failed");
							else if (r.isSuccess() == false)
								showAlert("Copy failed:" + r.getReason());
							else
							{						
								MainActivity.mCurrentCopyFileNode = null;
								updateFabButtonStatusAndActionBarStatus();
								MainActivity.mThisActivity.refreshCurrentFragment();
						    }
						}
						else if (MainActivity.mCurrentCutFileNode != null)
						{
							com.dalrenex.cloud.Result r = AsyncMoveFile.MoveFile(MainActivity.mCurrentCutFileNode.cloudFullPath, fn.cloudFullPath, false);
							if (r == null)
								showAlert("Copy failed");
							else if (r.isSuccess() == false)
								showAlert("Copy failed:" + r.getReason());	
							
							MainActivity.mCurrentCutFileNode = null;							
							MainActivity.mThisActivity.refreshCurrentFragment();
							updateFabButtonStatusAndActionBarStatus();
						}
						
				flag = true; break;
				default:
					// Any other id in this fragment's group is still reported as handled.
					flag = true;
				break;
			}
		}
		return flag;
	}
	

	@Override
	public void onAttach(Activity activity) {
		Log.i("dir", "onAttach " + currentDir);
		super.onAttach(activity);
		try {
			// Fails fast with a clear message if the hosting activity does not implement the
			// callback, which the refresh, open and share actions depend on.
			callbackMain = (MainActivityCallBack) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement MainActivityCallBack");
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		Log.i("dir", "onStart " + currentDir);
	}

	/**
	 * Redraws the adapter's current data without loading the directory again.
	 */
	public void staticRefreshDir() {
		if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.i("pager", "Dir-Resumed ");
		
		// Compares the activity's current directory with this fragment's, only for logging whether
		// this fragment is the one shown.
		String cdir = MainActivity.mThisActivity.GetCurrentDir();
		if (cdir == null)
			cdir = "";
		if(cdir.compareTo(this.currentDir) == 0)
			Log.i("onResume", "onResume, visible:" + currentDir + "," + MainActivity.mThisActivity.GetCurrentDir() + "," + MainActivity.mThisActivity.GetCurrentIndex());
		else
			Log.i("onResume", "onResume, invisible:" + currentDir + "," + MainActivity.mThisActivity.GetCurrentDir() + "," + MainActivity.mThisActivity.GetCurrentIndex());
		
		// The title bar is forced visible whenever a directory is resumed.
		MainActivity.mThisActivity.mTitleBar.setVisibility(View.VISIBLE);
		MainActivity.mThisActivity.mTitleBar.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		
		if (!Connectivity.isConnected(MainActivity.mThisActivity))
		{
		}
		
		// Shows the progress view, then starts a new load, so the list stays hidden until
		// setListShown(true) is called.
		setListShown(false);						
		RefreshDirFromCache();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("pager", "onPause " + currentDir);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Stopping the thumbnail task here keeps background rows from being redrawn while the
		// fragment is not visible.
		StopAsyncTask();
		Log.i("dir", "onStop " + currentDir);
	}	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i("dir", "onDestroyView " + currentDir);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("dir", "onDestroy " + currentDir);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("dir", "onDetach " + currentDir);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.i("dir", "onHiddenchanged " + currentDir);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String cdir = MainActivity.mThisActivity.GetCurrentDir();
		Log.i("dir", "onViewCreated, not visisble: " + currentDir + "," + cdir + "," + MainActivity.mThisActivity.GetCurrentIndex());
		// When the activity's current directory contains either of these two fixed identifiers,
		// all three floating controls are hidden.
		if (cdir != null && (cdir.contains("ACBCC443-8F37-42EE-B2F2-7B9F222E4602") || cdir.contains("4A1ADDAD-93CF-4F43-A7F3-D1036A522665")))
		{
			try
			{
			mFabMenu.setVisibility(View.INVISIBLE);
			mUploadIntentButton.setVisibility(View.INVISIBLE);
			mPasteButton.setVisibility(View.INVISIBLE);
			}
			catch (Exception e)
			{}
		}
		// On screens where the activity shows a right panel, it starts with a RecentChanges
		// fragment for this directory, placed through the child fragment manager. Otherwise the
		// panel is removed from the layout.
		if (showRightPanel())
		{
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			RecentChanges newFragment = new RecentChanges();
			Bundle argsChanges = new Bundle();
	        argsChanges.putString("dir", currentDir);
	        newFragment.setArguments(argsChanges);
	        newFragment.setListShown(false);
			fragmentTransaction.replace(R.id.rightview, newFragment);
			fragmentTransaction.commit();
			mRightPanel.setVisibility(View.VISIBLE);
			mCurrentFrame = newFragment;
		}
		else
		{
			mRightPanel.setVisibility(View.GONE);
		}
	}
	
	boolean showRightPanel()
	{		
		return MainActivity.mThisActivity.showRightPanel();
	}
	
	/**
	 * The fragment most recently placed in the right panel.
	 */
	Fragment mCurrentFrame = null;

	public void RefreshCurrentDir() {
		staticRefreshDir();		
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FileNode fn = listAdapter.getItem(position);
		if (fn == null)
			return;
		// Child paths join with a slash except at the root. For example, "docs" and "a.pdf" give
		// "docs/a.pdf", and at the root just "a.pdf".
		String newDir = "";
		if (currentDir == null || currentDir.length() == 0)
			newDir = fn.getKey();
		else
			newDir = currentDir + "/" + fn.getKey();

		setSwipeRefreshDone();
		// A folder navigates through the activity. A file opens in the right panel when one is
		// shown, otherwise through the activity.
		if (fn.isIsFolder()) {
			if (callbackMain != null)
				callbackMain.setCurrentDir(newDir);
		}
		else {			
			if (showRightPanel())
			{				
				FragmentManager fragmentManager = getChildFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				FileFragment newFragment = new FileFragment();
				Bundle args = new Bundle();
				args.putString("currentDir", newDir);
				newFragment.setArguments(args);
				// The file is passed as path, "_***" and size. For example, "docs/a.pdf" of 2048
				// bytes gives "docs/a.pdf_***2048".
				newFragment.SetFile(newDir+ "_***" + fn.Size);
				newFragment.mRightWidth = mRightWidth;

				fragmentTransaction.replace(R.id.rightview, newFragment);
				fragmentTransaction.commit();
				mCurrentFrame = newFragment;
			}
			else
			{
				if (callbackMain != null)
					callbackMain.OpenFileFragment(newDir, fn.Size);
			}
		}
	
}

	protected void openLocalFile(File file, String fileName) {
		try {
			Intent install = new Intent(Intent.ACTION_VIEW);
			// The MIME type falls back through three lookups: MimeTypeMap by extension, then
			// URLConnection by name, then MainActivity.GetMimeType on the given file name.
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (mimeType == null)
			{
				mimeType = URLConnection.guessContentTypeFromName(Uri.fromFile(file).toString());
				if (mimeType == null)
					mimeType = MainActivity.GetMimeType(fileName);
			}
			install.setDataAndType(Uri.fromFile(file), mimeType);
			startActivity(install);
		} catch (ActivityNotFoundException e) {
			// No installed viewer for the type ends in a toast instead of a crash.
			showAlert("file downloaded, but no application to view it");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the directory is kept. onCreate reads it back, but fragment arguments take
		// precedence over it.
		outState.putString("currentDir", currentDir);
	}

	/**
	 * Differs from RefreshDir only in the flag given to DirAsyncTask. Both run on the thread pool
	 * with this fragment as the task's parameter.
	 */
	public void RefreshDirFromCache() {
		DirAsyncTask dirTask = new DirAsyncTask(false);
		dirTask.executeOnExecutor(
			    AsyncTask.THREAD_POOL_EXECUTOR, this);
		Log.d("DirArray", "DirFragment just start async execute");
	}

	public void RefreshDir() {
		DirAsyncTask dirTask = new DirAsyncTask(true);
		dirTask.executeOnExecutor(
			    AsyncTask.THREAD_POOL_EXECUTOR, this);
		Log.d("DirArray", "DirFragment just start async execute");
	}

	/**
	 * Shows the result's reason as a short toast, or nothing if there is no reason. The fragment
	 * must have a view when this is called.
	 */
	public void showAlert(com.dalrenex.cloud.Result r) {
		if (r.getReason() != null) {
			Toast toast = Toast.makeText(getView().getContext(), r.getReason(), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/**
	 * Long toast, shown only for a non-null message. The fragment must have a view when this is
	 * called.
	 */
	public void showAlert(String msg) {
		if (msg != null) {
			Toast toast = Toast.makeText(getView().getContext(), msg, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	public void showAlertSnackBar(String msg) {
		if (msg != null) {
			// The snackbar is anchored to this fragment's root view, so it needs the view to
			// exist.
			Snackbar snackbar = Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG);
			snackbar.show();
		}
	}

	public void reportProgress(long currentSize, long totalSize) {
		if (progressBar != null) {
			// A zero total is skipped to avoid dividing by zero, and the result is capped at 100.
			// For example, 250 of 1000 gives 25%, and 1500 of 1000 computes 150 and shows 100%.
			// The multiply happens in long before the cast.
			if (totalSize != 0) {
				int percentage = (int) (currentSize * 100 / totalSize);
				if (percentage > 100)
					percentage = 100;
				progressBar.setMessage(getActivity().getString(R.string.please_wait) + " (" + percentage + "%)");
			}
		}
	}
	
	/**
	 * Walks the adapter's items in order. For each picture or document it makes sure thumbNailKey
	 * points at a cached bitmap, downloading one if needed, then asks the visible row to redraw.
	 */
	public class ThumbAsyncTask extends AsyncTask<DirArrayAdapter, Integer, DirArrayAdapter> {
		public boolean mDone = false;
		/**
		 * Set by StopAsyncTask alongside cancel(true) and checked at three points in each
		 * iteration.
		 */
		public boolean mCancelled = false;
		ListView mList;
		/**
		 * The default of 44 is always replaced by the width given to the constructor.
		 */
		int mWidth = 44;
		
		public ThumbAsyncTask(ListView List, int Width)
		{			
				mList = List;
				mWidth = Width;			
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected DirArrayAdapter doInBackground(DirArrayAdapter... fad) {
			DirArrayAdapter f = fad[0];			
			try {
				for (int i = 0; i < f.getCount(); i++)
				{					
					// The base URL is rebuilt every iteration because the size and file parameters
					// are appended to it below. It is the endpoint cut at "/namespace" plus
					// "/storage/thumb.dn?". For example, "X/namespace/Y" becomes
					// "X/storage/thumb.dn?". An endpoint without "/namespace" makes substring
					// throw, and the outer catch ends the whole loop.
					String Uri = MainActivity.mThisActivity.getMainAppcalition().getClient().UserEndPoint;
					int index = Uri.indexOf("/namespace");
					Uri = Uri.substring(0, index);
					Uri = Uri + "/storage/thumb.dn?";
					if(  isCancelled() || mCancelled )
						break;											
					FileNode fn = f.getItem(i);
					int w = mWidth;		
					fn.mFileClass = SuffixMap.staticMap.GetBaseFileClass(fn.Key);					
					// Only pictures and the listed document classes get previews. Every other item
					// is skipped.
					if( fn.mFileClass == R.drawable.filepic
							|| fn.mFileClass == R.drawable.filedoc 
							|| fn.mFileClass == R.drawable.filetxt 
							|| fn.mFileClass == R.drawable.filexls
						 	|| fn.mFileClass == R.drawable.filepdf 
						 	|| fn.mFileClass == R.drawable.fileppt
						 	|| fn.mFileClass == R.drawable.filehtm)
					{	
						// documents get a page preview, pictures a thumbnail
						if (fn.mFileClass != R.drawable.filepic)
						{							
							// Documents use the view.dn endpoint with a page-shaped height of
							// w*11/9, so w = 900 gives h = 1100, and the node is marked as a
							// preview. Pictures only send the width.
							Uri = Uri + "w=" + w + "&h=" + (w*11/9) + "&f=";							
							Uri = Uri.replace("thumb.dn", "view.dn");
							fn.mFilePreView = true;
						}
						else
						{
							Uri = Uri + "w=" + w + "&f=";							
						}												
					}
					else
						continue;															
					
					if(  isCancelled() || mCancelled )
						break;		
					
					Log.d("DirArray", "Working on Thumbnail " + fn.Key);					
 
					// Nodes that already have a key are not fetched again.
					if (fn.thumbNailKey == null)
					{
						String u = Uri;
						String ImageKey = fn.cloudFullPath;
						// '+' and '#' in the path are swapped for ':' and '|' before UTF-8 URL
						// encoding of the file parameter.
						u += (URLEncoder.encode(ImageKey.replace('+', ':').replace('#', '|'), "UTF-8"));
										
						// The cache key is path, underscore, width and ETag. A change in width or
						// ETag therefore misses the cache and fetches again.
						ImageKey = ImageKey + "_" + w;
					 
						if (MainActivity.mThisActivity.CacheExist(ImageKey + fn.ETag) == false)
						{
							Log.d("DirArray", "Working on Thumbnail from cloud:" + fn.Key);
							try
							{         						
								MainActivity.mThisActivity.getMainAppcalition().getClient();  						
								URL thumbnailUrl = new URL(u);					                   
								HttpURLConnection req = WcfClientLibBase.getHttpConnection(thumbnailUrl);
								req.setRequestMethod("GET");
								req.setRequestProperty("x-glad-token", MainActivity.mThisActivity.getMainAppcalition().getClient().x_glad_token);					                         
								InputStream in = req.getInputStream();
								// A response carrying the error header is not decoded. A stream
								// that decodes to null, or any exception, leaves thumbNailKey
								// null, and the loop moves on to the next item.
								String head = req.getHeaderField("x-glad-error");
								if (head == null)
								{							                        
									Bitmap bb = BitmapFactory.decodeStream(in);
									if (bb != null)
									{
										fn.thumbNailKey = ImageKey + fn.ETag;
										MainActivity.mThisActivity.CachedBitmap(ImageKey + fn.ETag, bb);						                         
									}
								}               
							}
							catch (Exception ex2)
							{					                    	
							}	
						}
						else
						{
							fn.thumbNailKey = ImageKey + fn.ETag;
						}
					}
				
					if(  isCancelled() || mCancelled )
						break;		
				
					// The loop index is copied into a final local so the UI runnable sees this
					// iteration's row.
					final int row = i;
				
					MainActivity.mThisActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try
							{	        
								// Only rows now on screen are redrawn. The existing child view is
								// passed as convertView so the adapter can rebind the new
								// thumbnail into it.
								int iFirst = mList.getFirstVisiblePosition();
								int iLast = mList.getLastVisiblePosition();
					        if(row >=iFirst && row <=iLast){
					            View view = mList.getChildAt(row - iFirst);
					            Log.d("DirArray", "Thumbnail runOnUiThread getView row=" + row + "iFirst=" + iFirst + "iLast=" + iLast);
					            mList.getAdapter().getView(row, view, mList);
							}	 
							}
							catch (Exception ex)
							{
								Log.d("DirListFragment", "Ex-1:" + ex.getMessage());
							} 		    					   
						}
			    		
			    	});															      									
				}
			} catch (Exception e1) {				
				Log.d("DirListFragment", "Ex:" + e1.getMessage());
			}
			// Set here as well as in onPostExecute, because a cancelled task skips onPostExecute,
			// and StopAsyncTask polls this flag.
			mDone = true;
			return fad[0];
			
		}

		@Override
		protected void onPostExecute(DirArrayAdapter f) { 
			mDone = true;
		}
		
		
	}

}
