/*
 * Lists stored tasks in a ListView and offers public actions to force-run or delete one. LoadTasks
 * shows the progress view, then a TaskLoadAsyncTask reads every task from a TaskManager off the UI
 * thread. Back on the UI thread it refills the adapter, hides the progress view and swaps in the
 * empty text when there are no tasks. ForceRunTask and DeleteSubTask change a task and then
 * reload. Each TaskManager use in this class opens a fresh instance, works with it and closes it.
 */
package com.dalrenex.cloud;

import android.app.AlertDialog;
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class TaskManagerUI extends Fragment{
	
	public ListView mList;
	public TextView mEmptyText;

	ArrayAdapter<GladTask> listAdapter = null;
	String mTitle = "Existing Tasks";
	ArrayList<FileNode> mPathNodes = new ArrayList<FileNode>();
	
    View mListContainer;    
    View mProgressContainer;    
	boolean mListShown;
	
	/**
	 * Only the progress view is faded and shown or hidden. The early return makes repeated calls
	 * with the same value do nothing; because onCreateView starts mListShown at true, the first
	 * LoadTasks call to setListShown(false) does show the progress view.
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
            }
            mProgressContainer.setVisibility(View.GONE);
        } else {
            if (animate) {
            	mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                	getActivity(), android.R.anim.fade_in));
                	
            }
            mProgressContainer.setVisibility(View.VISIBLE);            
        }
    }
    
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }
    
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }		
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.task_manager, container, false);      
        mList =  (ListView)view.findViewById(android.R.id.list); 
        mEmptyText =  (TextView)view.findViewById(R.id.emptyText);        
      
        // The adapter's mParent is set to this fragment right after it is attached.
        listAdapter = new SubTaskArrayAdapter(MainActivity.mThisActivity);            
      
        mList.setAdapter(listAdapter);   
        
        mListContainer = view.findViewById(R.id.listContainer);
        mProgressContainer = view.findViewById(R.id.progressContainer);    
        mListShown = true;          
        
        ((SubTaskArrayAdapter)listAdapter).mParent = this;
        
        try
        {
            // A layout without menu_refresh makes setOnClickListener throw; the empty catch keeps
            // the rest of onCreateView running.
            ImageButton refreshBtn = (ImageButton)view.findViewById(R.id.menu_refresh);
            refreshBtn.setOnClickListener(new View.OnClickListener(){
	           @Override
	            public void onClick( View v )
	           {
	        	  LoadTasks();
	           }});
        }
        catch(Exception e)
        {

        }        
        
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick( AdapterView<?> av, View view, int position, long id )
        	{
        	}});        
        
        // The first load starts as soon as the view exists; rows appear only when onPostExecute
        // runs.
        LoadTasks();        
        return view;
    }
    
    public void ForceRunTask(GladTask task)
    {
    	TaskManager tm = new TaskManager(MainActivity.mThisActivity);
    	tm.Open();
    	// The state is written and the store closed before LoadTasks, so the reload reads the
    	// changed state.
    	tm.UpdateSubTaskState(task.mTaskIndex, 0L);
    	tm.Close();
    	DropFolderService.mTaskVer = 1; // wakes the task thread, as a new task does
    	LoadTasks();
    }
    
    /**
     * Nothing is deleted unless the user confirms; "no" only closes the dialog. task is final so
     * the listener can use it.
     */
    public void DeleteSubTask(final GladTask task) {
    	// Prepare a pop-up for deleting a task.
    	new AlertDialog.Builder(MainActivity.mThisActivity)
    			.setIcon(R.drawable.error)
    			.setTitle(R.string.delete)
    			.setMessage(R.string.confirm_deleting_the_task)
    			.setPositiveButton(R.string.yes,
    					new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog,
    								int whichButton) {   							
    			    	    	TaskManager tm = new TaskManager(MainActivity.mThisActivity);
    			    	    	tm.Open();
    			    	    	tm.DeleteSubTask(task.mTaskIndex);
    			    	    	tm.Close();
    			    	    	LoadTasks();									
    						}
    					}).setNegativeButton(R.string.no, null).show();
    }
    
    public void LoadTasks(){
    	// The progress view stays up until onPostExecute calls setListShown(true, false).
    	setListShown(false,false);
        TaskLoadAsyncTask loadTask = new TaskLoadAsyncTask();
        loadTask.execute(this);    	
    	
    }
    
    public class TaskLoadAsyncTask extends AsyncTask<TaskManagerUI, Integer, ArrayList<GladTask>> {
    	TaskManagerUI mTU;
         protected void onPreExecute() {
        	
        	 
         }
     
         protected ArrayList<GladTask> doInBackground(TaskManagerUI...fragments) {
        	 // Kept for onPostExecute, which AsyncTask runs on the UI thread after doInBackground
        	 // returns.
        	 mTU = fragments[0];
        	 TaskManager tm = new TaskManager(MainActivity.mThisActivity);
        	 tm.Open();
        	 
        	 // A null result is treated as no tasks in onPostExecute.
        	 ArrayList<GladTask> Tasks = tm.GetAllTasks();
        	 tm.Close();
        	 return Tasks;
         }
     
         protected void onProgressUpdate(Integer... progress) {
         }
     
         protected void onPostExecute(ArrayList<GladTask> Tasks) {
        	 try{
        		 // Clearing before re-adding replaces the rows, so repeated loads never duplicate
        		 // them.
        		 mTU.listAdapter.clear();
        		 if(Tasks != null){
        			 for(int i=0;i<Tasks.size();i++){
        				 mTU.listAdapter.add(Tasks.get(i));
        			 } 
        		 }
        		 mTU.listAdapter.notifyDataSetChanged();
        		 mTU.setListShown(true, false);     
        		 
        		 
        		// show the empty text when there are no tasks
     	    	if (Tasks == null || Tasks.size() == 0)
     	    	{
     	    		// mList and mEmptyText belong to the enclosing fragment, which is also mTU
     	    		// because LoadTasks passes this.
     	    		mList.setVisibility(View.GONE);
     	    		mEmptyText.setVisibility(View.VISIBLE);     	    		
     	    	}
     	    	else
     	    	{
     	    		mList.setVisibility(View.VISIBLE);
     	    		mEmptyText.setVisibility(View.GONE);
     	    	}             		 
        	 }catch(Exception e){
        		 // Any exception is only logged under the tag "dir", leaving the list in whatever
        		 // state it had reached.
        		 Log.i("dir", "Exception " + e.getMessage()); 
        	 }         
         }
     }   
    
    /**
     * Only the activity is stored; fm is not used.
     */
    public void manage(FragmentManager fm, FragmentActivity act) {
    	mMainActivity = act;
    }
    
    FragmentActivity mMainActivity = null;
}
