/*
 * Shows the folder changes the client reports for one directory as a list, with a progress view
 * while they load. onCreateView connects the list to a FolderChangeArrayAdapter and calls
 * LoadChanges, which hides the list and starts LoadChangesAsyncTask with the "dir" argument. The
 * task fetches a FolderChangeResult off the main thread. In onPostExecute it refills the adapter,
 * swaps the progress view for the list, and chooses between the list and the empty-text view.
 * setListShown keeps mListShown as the record of which container is visible.
 */
package com.dalrenex.cloud;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class RecentChanges extends Fragment {
	public ListView mList;
    public TextView mEmptyText;
    View mListContainer;
    View mProgressContainer;
    /**
     * Tracks which container setListShown last made visible. It starts false, so the first
     * setListShown(false) returns at once and leaves the visibility the layout sets.
     */
    boolean mListShown;
    ArrayAdapter<GladFileChange> listAdapter = null;
    String mTitle = "Locally Synchronized Folders";

    public RecentChanges() {
    	
    }
	
    /**
     * onCreateView runs before this, so the load it starts reads whatever "dir" the arguments held
     * then; the value stored here is what later LoadChanges calls read.
     */
    public void onViewCreated (View view, Bundle savedInstanceState) {
    	super.onViewCreated(view,savedInstanceState);
    	String mCurrentDir = MainActivity.mThisActivity.GetCurrentDir();
    	Bundle mBundle = getArguments();
    	mBundle.putString("dir", mCurrentDir);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recentchanges, container, false);
        mList = (ListView) view.findViewById(android.R.id.list);
        mEmptyText = (TextView) view.findViewById(R.id.emptyText);
        listAdapter = new FolderChangeArrayAdapter(this.getActivity());
        mList.setAdapter(listAdapter);
        mListContainer = view.findViewById(R.id.listContainer);
        mProgressContainer = view.findViewById(R.id.progressContainer);
        LoadChanges();
        
		return view;
	}

	/**
	 * Reads "dir" from the fragment arguments, defaulting to "" when the key is absent. Each call
	 * starts a new task, so calling it again reloads the list.
	 */
	public void LoadChanges() {
		setListShown(false);
		Log.i("RecentChange","set list not shown false");
    	LoadChangesAsyncTask loadTask = new LoadChangesAsyncTask();
    	loadTask.mFragment = this;
    	Bundle mBundle = getArguments();
    	String mCurrentDir =  mBundle.getString("dir", "");
    	loadTask.execute(mCurrentDir);
	}

    public class LoadChangesAsyncTask extends AsyncTask<String, Integer, FolderChangeResult> {
    	
    	/**
    	 * Set by LoadChanges before execute; onPostExecute fills this fragment's adapter and
    	 * toggles its containers.
    	 */
    	public RecentChanges mFragment = null;
    	
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected FolderChangeResult doInBackground(String... dirs) {
			String Path = dirs[0];
			FolderChangeResult r = new FolderChangeResult();
			// If the fetch throws, the exception is dropped and r stays the fresh result made
			// above, so onPostExecute still runs; a null or empty Contents then shows the empty
			// text.
			try {
				r = MainActivity.mThisActivity.getMainAppcalition().getClient().GetFolderChange(Path);
			}
			catch (Exception exDownload) {			
	        }
			return r;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(FolderChangeResult r) {
			try {
			// Runs on the main thread; clearing first makes a reload replace the old rows rather
			// than append to them.
			mFragment.listAdapter.clear();
			if (r != null && r.Contents != null)
			   {
				for (int i = 0; i < r.Contents.size();i++) {
					mFragment.listAdapter.add(r.Contents.get(i));				
				}
			   }
			mFragment.listAdapter.notifyDataSetChanged();
			// Shown without animation, unlike the hide in LoadChanges, which goes through the
			// animating one-argument overload.
			mFragment.setListShown(true,false);
			Log.i("RecentChange","set list not shown true");
			// A null result, null Contents or zero entries hides the list and shows mEmptyText in
			// its place.
			if (r != null && r.Contents != null && r.Contents.size() != 0)
			   {
			       mList.setVisibility(View.VISIBLE);
			       mEmptyText.setVisibility(View.GONE);
			   }
			else {
				   mList.setVisibility(View.GONE);
				   mEmptyText.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception ex) {
				Log.i("Load Changes","Exception " + ex.getMessage());
				}
		}		
    }

	/**
	 * The early return makes repeated calls with the same value do nothing, so no animation
	 * replays. Hiding uses INVISIBLE for the list container, while showing uses GONE for the
	 * progress container.
	 */
	public void setListShown(boolean shown, boolean animate) {
        if (mListShown == shown) {
            return;
        }
        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
       } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            }
          mProgressContainer.setVisibility(View.VISIBLE);
          mListContainer.setVisibility(View.INVISIBLE);
      }
  }

  public void setListShown(boolean shown) {
      setListShown(shown, true);
  }


}
