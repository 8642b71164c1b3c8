/*
 * Shows the locally synchronized folders kept in the LocalFolders setting and lets the user
 * attach, detach and sync them. The constructor fixes a per-install LocalHostId. onCreateView
 * builds the adapter, wires the buttons and fills the list. LoadAttachedFolders rebuilds the rows
 * from settings whenever the stored folders change. Attaching goes through MainActivity.ChoseFile
 * with the host id, and OnFolderAttached reloads the list. Detaching asks for confirmation, then
 * runs DetachFolderAsyncTask, which on success rewrites LocalFolders without that entry, notifies
 * the service and reloads.
 */
package com.dalrenex.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

public class AttachedFolders extends Fragment implements ChoseFileCallBack
{
	public ListView mList; //AttachedFolders
	public TextView mEmptyText;
	ArrayAdapter<FileNode> listAdapter = null;
	String mTitle = "Locally Synchronized Folders";
	@Override
	public void OnFileChosed(int RequestCode, String chosenFile)
	{
		
	}
	@Override
	public void OnFilesChosed(int RequestCode, ArrayList<FileNode> files)
	{
		
	}
	/**
	 * The list is reloaded from settings, so the new folder appears only once it has been saved to
	 * LocalFolders.
	 */
	public void OnFolderAttached()
	{
		LoadAttachedFolders();
		MainActivity.mThisActivity.NotifyServiceAttachedFolderChanged();
	}
	ArrayList<FileNode> mPathNodes = new ArrayList<FileNode>();
	FragmentActivity mMainActivity = null;
	/**
	 * This needs listAdapter and mEmptyText, so it can run only after onCreateView has set them.
	 * Each "name,path" entry becomes a folder row with Key set to the name and OrigKey set to the
	 * path.
	 */
	public void LoadAttachedFolders()
	{
		listAdapter.clear();
		GladSettings gs = new GladSettings();
		String fs = gs.GetSetting("LocalFolders");
		
		// With no stored folders, one placeholder row marked with ETag DUMMY fills the list and
		// the empty text is shown.
		if (fs == null || fs.equals(""))
		{
			FileNode fn = new FileNode();
			fn.setIsFolder(true);
			fn.setKey(getActivity().getString(R.string.please_select_a_local_folder));
			fn.setOrigKey("");
			fn.setETag("DUMMY");
			listAdapter.add(fn);
			gs.Close();
			//Show a textbox indicating no synchronied files
			mEmptyText.setVisibility(View.VISIBLE);
			return;
		}
		
		// A value made only of separators, such as ";;", splits to an empty array; it gets the
		// placeholder row, but the empty text keeps its current visibility.
		String [] Folders = fs.split(";");
		if (Folders.length == 0)
		{
			FileNode fn = new FileNode();
			fn.setIsFolder(true);
			fn.setKey(getActivity().getString(R.string.please_select_a_local_folder));
			fn.setOrigKey("");
			listAdapter.add(fn);
			gs.Close();
		}
		else
		{
			for (int i=0; i<Folders.length; i++)
			{
				String [] para = Folders[i].split(",");
				// Entries without a comma are skipped, and only the first two comma-separated
				// parts are used.
				if (para.length < 2)
					continue;
				FileNode fn = new FileNode();
				fn.setIsFolder(true);
				fn.setKey(para[0]);
				fn.setOrigKey(para[1]);
				listAdapter.add(fn);
			}
			gs.Close();
			// The empty text is hidden only if at least one row was added; if every entry was
			// skipped, it keeps its prior visibility.
			if (listAdapter.getCount() != 0)
			{
				mEmptyText.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A random LocalHostId is created and stored on first use, so later instances reuse the same
	 * id, which is passed to ChoseFile when attaching.
	 */
	public AttachedFolders()
	{
		GladSettings gs = new GladSettings();
		mLocalId = gs.GetSetting("LocalHostId");
		if (mLocalId == null)
		{
			UUID u = UUID.randomUUID();
			mLocalId = u.toString();
			gs.SetSettings("LocalHostId", mLocalId);
		}
		gs.Close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.attachedfolders, container, false);
		mList = (ListView) view.findViewById(android.R.id.list);
		mEmptyText = (TextView) view.findViewById(R.id.emptyText);
		listAdapter = new LocalFolderArrayAdapter(getActivity());
		mList.setAdapter(listAdapter);
		((LocalFolderArrayAdapter) listAdapter).mParent = this;
		mMainActivity = MainActivity.mThisActivity;
		
		//Process the sync view
		try
		{
			ImageButton syncBtn = (ImageButton) view.findViewById(R.id.sync);
			syncBtn.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View arg0) 
				{
					//sync files
					MainActivity.mThisActivity.NotifyServiceSyncAttachFolder();
				}
			});
		}
		catch (Exception e)
		{
		}
		//Clicking on an item does nothing
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
			}
		});
		
		try
		{
			final CheckBox wifiBtn = (CheckBox) view.findViewById(R.id.syncWifiOnly);
			GladSettings gs = new GladSettings();
			String s = gs.GetSetting("syncWifiOnly");
			// The stored flag is compared case-insensitively, and a missing or other value leaves
			// the box unchecked.
			if (s != null && s.compareToIgnoreCase("true") == 0)
			{
				wifiBtn.setChecked(true);
			}
			else
			{
				wifiBtn.setChecked(false);
			}
			gs.Close();
			// Each click writes the checkbox's new state straight to settings as "true" or
			// "false".
			wifiBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					GladSettings gs = new GladSettings();
					if (wifiBtn.isChecked())
					{
						gs.SetSettings("syncWifiOnly", "true");
					}
					else
					{
						gs.SetSettings("syncWifiOnly", "false");
					}
					gs.Close();
				}
			});
		}
		catch (Exception e)
		{
		}
			
		try
		{
			ImageButton attachBtn = (ImageButton) view.findViewById(R.id.attach_new);
			attachBtn.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View arg0)
				{
					MainActivity.mThisActivity.ChoseFile(
							MainActivity.REQUEST_ATTACH_FOLDER, 
							getActivity().getString(R.string.attachfolder_select_folder), 
							false, 
							true,
							mLocalId,
							0);
				}
			});
		}
		catch (Exception e)
		{
		}
		
		LoadAttachedFolders();
		return view;
	}
	
	String mLocalId = null;
	
	public void manage(FragmentManager fm, FragmentActivity act)
	{
		mMainActivity = act;
		mTitle = MainActivity.mThisActivity.getString(R.string.locally_synchronized_folders);
	}
	
	/**
	 * This only asks for confirmation; Yes starts DetachLocalFolder, and No does nothing.
	 */
	public void DeleteAttachedFolder(final FileNode fileNode)
	{
		new AlertDialog.Builder(MainActivity.mThisActivity)
		.setIcon(R.drawable.error)
		.setTitle(R.string.delete) 
		.setMessage(R.string.confirm_detaching_stop_syncing_the_local_folder)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				DetachLocalFolder(fileNode);
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
    }
	
	public class DetachFolderAsyncTask extends AsyncTask<FileNode, Integer, com.dalrenex.cloud.Result>
	{
		FileNode fn = null;
		
		@Override
		protected void onPreExecute()
		{

		}
		
		@Override
        protected com.dalrenex.cloud.Result doInBackground(FileNode... nodes)
		{	
			fn = nodes[0];
			Result r = new Result();
			try
			{
				// The folder is detached by its name (Key); any exception is swallowed, leaving r
				// as the Result created above.
				r = MainActivity.mThisActivity.getMainAppcalition().getClient().DetachLocalFolder(fn.Key);
				
			}
			catch (Exception e)
			{
				
			}
			
			return r;	
	    }
		
		@Override
        protected void onProgressUpdate(Integer... progress)
		{
	     
	    }	
		
		@Override
        protected void onPostExecute(com.dalrenex.cloud.Result r) 
		{
			// DetachLocalFolder sets progressDlg right after it starts this task.
			if (progressDlg != null)
				progressDlg.dismiss();
			try
			{
				if (r != null && r.isSuccess() == true)
				{
					//udpate the settings and the View
					GladSettings gs = new GladSettings();
					String fs = gs.GetSetting("LocalFolders");
					if (fs == null || fs.equals(""))
					{
						//should not happen
						gs.Close();
					}
					else
					{
						String [] Folders = fs.split(";");
						if (Folders.length == 0)
						{
							//should not happen
							gs.Close();
						}
						else
						{
							// LocalFolders is rebuilt keeping each entry whose name differs from
							// the detached one. For example, removing Pics from "Docs,/a;Pics,/b"
							// leaves "Docs,/a". Entries without a comma are dropped as well.
							String newfs = "";
							for (int i=0; i<Folders.length; i++)
							{
								String [] para = Folders[i].split(",");
								if (para.length < 2)
									continue;
								if (para[0].equals(fn.Key) == false)
								{
									if (newfs.equals("") == false)
										newfs = newfs + ";";
									newfs = newfs + Folders[i];
								}
							}
							if (newfs.equals("") == false)
						    {
						        gs.SetSettings("LocalFolders", newfs);
						    }
						    else
						    {
						    	// Removing the last folder deletes the setting, so
						    	// LoadAttachedFolders then shows the placeholder row.
						    	gs.DelSettings("LocalFolders");
						    }
						    gs.Close();
						    
							//refresh the attached folders page
							((MainActivity) mMainActivity).NotifyServiceAttachedFolderChanged();
							LoadAttachedFolders();
						}
					}
				}
				else
				{
					Toast toast = Toast.makeText(AttachedFolders.this.mMainActivity, "Failed to stop synchronization:" + r.getReason(), Toast.LENGTH_SHORT);
				    toast.show();
				}
				
			}
			catch (Exception e)
			{
				Log.i("detach", "Exception " + e.getMessage());
			}
	    }
	}
	
	public void DetachLocalFolder(final FileNode fn)
	{
		DetachFolderAsyncTask asyncTask = new DetachFolderAsyncTask();
		// The task runs on the thread pool executor rather than the default serial one, so it does
		// not queue behind other AsyncTasks. The progress dialog is shown only after the task has
		// been started.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fn);
		progressDlg = ProgressDialog.show(getActivity(), getActivity().getString(R.string.working), getActivity().getString(R.string.please_wait));
	}
	ProgressDialog progressDlg = null;
	
	
}
