/*
 * Shows the locally stored offline items in a list and opens a tapped file with an external
 * viewer. onCreateView inflates the layout, wires the adapter, the sync button and item taps, then
 * fills the list through LoadOfflineItems, which takes nodes from GladFileMgr and numbers them by
 * position. The SyncInProgress flag gates both the sync button and item taps: while it is set,
 * each only shows a toast. Opening a file first resolves its local path through OfflineManager,
 * then picks a MIME type before starting a view intent.
 */
package com.dalrenex.cloud;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrenex.client.OfflineManager;
import com.dalrenex.client.OfflineStatus;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

public class OfflineItemsDlgFragment extends Fragment {
	public ListView mList;
	public TextView mEmptyText;
	OfflineItemArrayAdapter m_listAdapter = null;
	/**
	 * Last list returned by GladFileMgr, replaced on each reload; it may be null when the manager
	 * returns null.
	 */
	public ArrayList<FileNode> nodes = null;
	public FileNode showingCurrentNodeContent = null;
	public FileNode showedCurrentNodeContent = null;
	String mTitle = "Offline Favorites";
	FragmentActivity mMainActivity = null;
	
	/**
	 * Rebuilds the adapter from scratch, so repeated calls never duplicate rows. onCreateView must
	 * have created m_listAdapter first, or this throws NullPointerException. A null or empty
	 * result leaves the list empty.
	 */
	public void LoadOfflineItems()
	{
		m_listAdapter.clear();
		nodes = GladFileMgr.GFMListAllOfflineItems();
		if (nodes != null && nodes.size() != 0)
		{
			for (int i = 0; i < nodes.size(); i++)
			{
				FileNode fn = nodes.get(i);
				fn.offlineListId = i;
				fn.offlineUINode = true;
				m_listAdapter.add(fn);
			}
			
			// The second pass renumbers each node by its adapter position and clears its status
			// and sizes, so progress from an earlier listing does not carry over; three items get
			// ids 0, 1 and 2.
			for (int i = 0; i < m_listAdapter.getCount(); i++)
			{
				FileNode fn = m_listAdapter.getItem(i);
				fn.offlineListId = i;
				fn.offlineStatus = OfflineStatus.OfflineUnknown;
				fn.totalSize = 0;
				fn.downloadSize = 0;
			}			
		}
		
		m_listAdapter.notifyDataSetChanged();
		if (pathContainer != null)
			pathContainer.setVisibility(View.GONE);
	}	

	/**
	 * Performs the same reload as LoadOfflineItems, then returns the client object taken from the
	 * main activity's application.
	 */
	public WcfClientLibStorage getOfflineMarker()
	{
		m_listAdapter.clear();
		WcfClientLibStorage clientlib = MainActivity.mThisActivity.getMainAppcalition().getClient();
		nodes = GladFileMgr.GFMListAllOfflineItems();
		if (nodes != null && nodes.size() != 0)
		{
			for (int i = 0; i < nodes.size(); i++)
			{
				FileNode fn = nodes.get(i);
				fn.offlineListId = i;
				fn.offlineUINode = true;
				m_listAdapter.add(fn);
			}
			
			for (int i = 0; i < m_listAdapter.getCount(); i++)
			{
				FileNode fn = m_listAdapter.getItem(i);
				fn.offlineListId = i;
				fn.offlineStatus = OfflineStatus.OfflineUnknown;
				fn.totalSize = 0;
				fn.downloadSize = 0;
			}			
		}
		
		m_listAdapter.notifyDataSetChanged();
		if (pathContainer != null)
			pathContainer.setVisibility(View.GONE);
		
		return clientlib;
	}

	public void alertSyncInProgress()
	{
		Toast toast = Toast.makeText(getActivity(), R.string.sync_in_progress_please_try_again_later, Toast.LENGTH_SHORT);
    	toast.show();			    
	}

	/**
	 * Sets the view's minimum size to 90 percent of the activity's visible frame, truncated to
	 * int; a 1080 by 1920 frame gives 972 by 1728.
	 */
	@SuppressWarnings("deprecation")
	private void SetWindowMinimumSize(View view)
	{
		Rect displayRectangle = new Rect();
		Window window = getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		view.setMinimumHeight((int) (displayRectangle.height() * 0.9));
		view.setMinimumWidth((int) (displayRectangle.width() * 0.9));	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.offlineitems, container, false);
		
		mList = (ListView) view.findViewById(android.R.id.list);
		mEmptyText = (TextView)view.findViewById(R.id.emptyText);
		m_listAdapter = new OfflineItemArrayAdapter(getActivity());
		mList.setAdapter(m_listAdapter);
		m_listAdapter.mParent = this;
		mStatus = (TextView) view.findViewById(R.id.textViewStatus);
		mProgressAll = (ProgressBar) view.findViewById(R.id.progressBarAll);
		pathContainer = (LinearLayout) view.findViewById(R.id.pathContainer);
		
		btnBack = (ImageButton)view.findViewById(R.id.imageButtonBack);
		pathTextView = (TextView)view.findViewById(R.id.textViewPath);
		// Exceptions while wiring the buttons are swallowed, so a layout lacking one of them still
		// shows the list.
		try {
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goBack();
			}});
		} catch (Exception ex) {
		}
		
		try {
			ImageButton syncBtn = (ImageButton)view.findViewById(R.id.sync);
			syncBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// During a sync the button only warns; otherwise it reloads the list.
					if (SyncInProgress)
						alertSyncInProgress();
					else
						LoadOfflineItems();
				}});
		} catch (Exception ex) {
		}
			
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// Taps are refused with a warning while a sync runs, and folder rows do nothing.
				if (SyncInProgress)
				{
					alertSyncInProgress();
					return;
				}
				
				FileNode fn = m_listAdapter.getItem(position);
				if (fn != null && (!fn.IsFolder)) {
					try {
						// The local copy is found from the node's cloud path, and only an existing
						// file is opened. Any exception's message is shown as a toast; showAlert
						// ignores a null message.
						String localFilePath = OfflineManager
								.getLocalFilePathByCloudFullPath(fn.cloudFullPath);
						File localFile = new File(localFilePath);
						if (localFile.exists())
						{
							FileOpenInManager.OpenInAction(fn.cloudFullPath, fn, false);
							openLocalFile(localFile, fn.toString());
						}
						else
						{
							showAlert("File doesn't exist locally.");							
						}
					} catch (Exception ex) {
						showAlert(ex.getLocalizedMessage());
					}
				}											
			}});		
		
		// Posted to the view's message queue, so it runs after LoadOfflineItems below has filled
		// the adapter and then shows either the list or the empty text. It runs once, so later
		// reloads do not toggle them again.
		mList.post(new Runnable(){
			public void run() {
				if (m_listAdapter != null) {
					if (m_listAdapter.getCount() == 0) {
						if (mList != null)
							mList.setVisibility(View.GONE);
						if (mEmptyText != null)
							mEmptyText.setVisibility(View.VISIBLE);
					} else {
						if (mList != null)
							mList.setVisibility(View.VISIBLE);
						if (mEmptyText != null)
							mEmptyText.setVisibility(View.GONE);
					}
				}
			}});		
		
		LoadOfflineItems();
		return view;
	}

	public void showAlert(String msg) {
		if (msg != null) {
			Toast toast = Toast
					.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Picks a MIME type in three steps: the platform extension map, then URLConnection's guess
	 * from the file URI, then MainActivity.GetMimeType on the display name. A type still null is
	 * passed to the intent as is. If no app handles the intent, the user gets a toast instead of a
	 * crash.
	 */
	protected void openLocalFile(File file, String fileName) {
		try {
			Intent install = new Intent(Intent.ACTION_VIEW);
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri
					.fromFile(file).toString());
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);
			if (mimeType == null) {
				mimeType = URLConnection.guessContentTypeFromName(Uri
						.fromFile(file).toString());
				if (mimeType == null) {
					mimeType = MainActivity.GetMimeType(fileName);
				}
			}
			install.setDataAndType(Uri.fromFile(file), mimeType);
			startActivity(install);
		} catch (ActivityNotFoundException anfe) {
			showAlert("file downloaded, but no application to view it");
		}
	}// openLocalFile
	
	TextView mStatus = null;
	ProgressBar mProgressAll = null;
	/**
	 * Gates the sync button and item taps; while true, both only show a toast.
	 */
	boolean SyncInProgress = false;
	
	public TextView pathTextView = null;
	ImageButton btnBack = null;
	public LinearLayout pathContainer = null;

	public void goBack()
	{
		
	}
	
	/**
	 * Keeps the passed activity in mMainActivity and sets mTitle back to its default.
	 */
	public void manage(FragmentManager fm, FragmentActivity act) {
		mMainActivity = act;
		getActivity();
		mTitle = "Offline Favorites";
	}
}
