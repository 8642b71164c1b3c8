/*
 * Lists a directory in the background and refills a DirListFragment's adapter with the result.
 * doInBackground reads the fragment's current directory, calls GladFileMgr.GFMListDir with the
 * synced flag, and turns any exception into a failed DirResult. On the UI thread, onPostExecute
 * clears the adapter, adds the entries that pass its key and upload-mode filters, and sorts them.
 * It then shows the list and posts the fragment's StartAsyncTask. An expired session clears the
 * stored login token and opens a login dialog; other failures show an alert.
 */
package com.dalrenex.cloud;

import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

import java.util.ArrayList;
import java.util.Collections;

public class DirAsyncTask extends AsyncTask<DirListFragment, Integer, DirResult> {

    WcfClientLibStorage client;
    DirListFragment dirFragment = null;
    String workedOndir = null;
    /**
     * Passed unchanged to GFMListDir to choose the kind of listing.
     */
    boolean mSynced = false;
    
    public DirAsyncTask(boolean Synced)
    {
    	mSynced = Synced;
    }
    
    protected void onPreExecute() {
        
    }        
    
    @Override
    protected DirResult doInBackground(DirListFragment...dirFrag) {
    	// Only the first fragment is used and kept for onPostExecute, so execute must be given at
    	// least one.
    	dirFragment = dirFrag[0];
    	MainApplication app = dirFragment.callbackMain.getMainAppcalition();
    
        client = app.getClient();
        DirResult ds = new DirResult();
        try {
        	workedOndir = dirFrag[0].getCurrentDir();
        	return GladFileMgr.GFMListDir(workedOndir, mSynced);
        } catch (Exception e) {
            // No reason is set on this result, so onPostExecute treats it as a general failure and
            // shows the alert and retry text.
            ds = new DirResult();
            ds.setSuccess(false);
            return ds;
        }
    }

    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(DirResult result) {
        Log.i("dir", "dir list ... worked on dir " + workedOndir);
    	
        try {
            
            if (result != null && result.isSuccess()) {
            	
            	// The adapter is emptied first so the new listing replaces the old one instead of
            	// being appended to it.
            	dirFragment.listAdapter.clear();
                dirFragment.listAdapter.notifyDataSetChanged();
                
                ArrayList<FileNode> dirBack = result.getContents();
                // A nonzero SortMode sorts the raw list by FileNode's natural order before
                // filtering. Mode 0 sorts the adapter afterwards with FileNodeComparator.
                if (MainActivity.SortMode != 0)
                	Collections.sort(dirBack);
                
                for (int i = 0; i < dirBack.size(); i++)
                {
                	FileNode fnNow = dirBack.get(i);
                	// Entries with either of these fixed keys are never shown.
                	if (fnNow.getKey().equalsIgnoreCase("43811DCD-8C5A-4EF9-B903-2EEA9CE88487") || 
            			fnNow.getKey().equalsIgnoreCase("A91B4B1A-E9A5-45B3-BD29-CE7CF649487C"))
            			continue;
                	
            		// This key is hidden only while an upload target is being picked.
            		if (MainActivity.mThisActivity.mUploadAction && fnNow.getKey().equalsIgnoreCase("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8"))
            			continue;
            		
            		if (fnNow.getKey().equalsIgnoreCase(Common.HomeStorageServiceString))
            			continue;
            		
                    // Only folders are listed while picking an upload target
                    if (MainActivity.mThisActivity.mUploadAction == true && !fnNow.IsFolder)
                    	continue;
                	
                    dirFragment.listAdapter.add(dirBack.get(i));
                    dirFragment.listAdapter.notifyDataSetChanged();
                }
                
                if (MainActivity.SortMode == 0)
                	dirFragment.listAdapter.sort(new FileNodeComparator());
                
                // This checks the unfiltered list, so a folder whose entries were all filtered out
                // gets no "(Empty Folder)" text.
                if (dirBack.size() == 0) {
                    dirFragment.setEmptyText("(Empty Folder)");
                }
                
                if (result.LoadFromCache == false)
                {
                } 
                
                dirFragment.setListShown(true);
                dirFragment.setSwipeRefreshDone();
                
                Log.d("DirArray", "Dir Async after setListShown");
                dirFragment.listAdapter.notifyDataSetChanged();
                // The posted Runnable runs on the UI thread after the updates already queued, so
                // thumbnail work starts once the new rows are in the list.
                dirFragment.mList.post(new Runnable() {

                    @Override
                    public void run() {
                        Log.d("DirArray", "Now do the Thumbnail");
                        dirFragment.StartAsyncTask();
                    }
                });
            } else {
                String reason = result.getReason();
                // An expired session deletes the saved "ltoken" setting before asking the user to
                // log in again.
                if (reason != null && reason.equalsIgnoreCase("SESSION_TOKEN_EXPIRED"))
                {
                    GladSettings gs = new GladSettings();
                    gs.DelSettings("ltoken");
                    gs.Close();
                    
                    FragmentManager fm = dirFragment.getActivity().getSupportFragmentManager();
                    LoginFragment loginDialog = new LoginFragment();
                    loginDialog.setReasonHint("Session Expired, Please Login Again.");
                    if (fm.findFragmentByTag("fragment_edit_name") == null) // one dialog, though a page lists twice
                        loginDialog.showNow(fm, "fragment_edit_name");
                }
                else
                {
                    dirFragment.setListShown(true);
                    dirFragment.showAlert(result);
                    dirFragment.setEmptyText("(Please Try Again)");
                    dirFragment.listAdapter.notifyDataSetChanged();
                }
            }
            
            Log.d("DirArray", "DirFragment just finish async execute");
            
        } catch (Exception e) {
        	Log.i("dir", "Exception " + e.getMessage());
        	
        } finally {
            // Runs on every path, including exceptions, so the swipe-refresh spinner always stops;
            // on success it is simply called a second time.
            if ( dirFragment != null)
                dirFragment.setSwipeRefreshDone();
        }
        
    }
}
