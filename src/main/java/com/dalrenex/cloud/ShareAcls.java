/*
 * Shows who a file or folder is shared with and its public link, and lets the user change both.
 * The path comes from MainActivity.mThisActivity.mActualPath, which is read again at construction,
 * in onCreate and in onResume. onCreateView binds the views and listeners, then calls
 * LoadShareAcls. LoadShareAcls shows the progress container and starts ShareAclsLoadAsyncTask,
 * while a checkbox click starts EnableDisablePublicLinkAsyncTask. Each task calls the server in
 * doInBackground. Its onPostExecute then sets the public link widgets, refills listAdapter and
 * switches between the list and the empty text, so onCreateView must have run before either task
 * finishes.
 */
package com.dalrenex.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibStorage;

import java.util.ArrayList;

public class ShareAcls extends Fragment {
	public TextView mPublicUri;
	public Button mCopyBtn;
	public CheckBox mPublicUriEnabled;
	public ListView mList;
	public LinearLayout mEmptyText;
	/**
	 * Holds the checkbox state taken at the moment of a click, and
	 * EnableDisablePublicLinkAsyncTask reads it on its background thread as the wanted state.
	 */
	public boolean mEnableDisable = false;
	/**
	 * Null until onCreateView creates a ShareAclArrayAdapter; both tasks clear and refill it in
	 * onPostExecute, so they need the view to have been created.
	 */
	ArrayAdapter<PeerShareAcl> listAdapter = null;
	String mTitle = "Shared with the following people";
	FragmentActivity mMainActivity = null;
   
	/**
	 * Used only for the file name label and the icon choice; neither task reads it, as both take
	 * the path from the activity when they run.
	 */
	public String mPath = "";
       
    public ShareAcls() 
    {
    	// MainActivity.mThisActivity must already be set when the fragment is constructed, or this
    	// line throws a NullPointerException.
    	mPath = MainActivity.mThisActivity.mActualPath; 
		if( mPath == null)
			Log.i("main", "ShareAcls constructor > null");
		else
			Log.i("main", "ShareAcls constructor > " + mPath );     	
   }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing of this fragment's own is saved; mPath is recovered by re-reading the activity
        // in onCreate and onResume instead.
        super.onSaveInstanceState(savedInstanceState);
    }

	/*
	 * MENUS
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        
       	// Read again so a fragment reused or recreated later picks up whatever path the activity
       	// holds now.
       	mPath = MainActivity.mThisActivity.mActualPath; 
	 	if( mPath == null)
			Log.i("main", "ShareAcls onCreate > null");
		else
			Log.i("main", "ShareAcls onCreate > " + mPath );          
    }
    
    @Override
    public void onResume() 
    {
    	super.onResume();
    	 // Refreshed on every resume, but the file name label and icon are set only in
    	 // onCreateView, so they keep showing the earlier value.
    	 mPath = MainActivity.mThisActivity.mActualPath; 
    	 if( mPath == null)
 			Log.i("main", "ShareAcls onResume > null");
 		else
 			Log.i("main", "ShareAcls onResume > " + mPath );          
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        inflater.inflate(R.menu.share_acls_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Returns true only for the three ids below; any other item returns false so the activity
        // or other fragments can handle it.
        boolean handled = true;
        switch (item.getItemId()) 
        {
  	        case android.R.id.home:
    			{
    				// Closing is paired with ShowUpButtonInstead(false), undoing the
    				// ShowUpButtonInstead(true) made in onCreateView.
    				MainActivity.mThisActivity.CloseShare();
    				MainActivity.mThisActivity.ShowUpButtonInstead(false);
    				break;
    			}

  	        case R.id.share_acls_refresh:
    			{
                    LoadShareAcls();
    	    		break;
    			}
  	        
    	    case R.id.share_acls_share:
	    		{
                    MainActivity.mThisActivity.InviateUser();
	    			break;
	    		}
        default:
            handled = false;
            break;
        }
        return handled;
    }
    
    /**
     * Only mProgressContainer's visibility changes here; mListContainer is left as it is. The
     * early return skips repeated calls, so an animation never replays. Example: with mListShown
     * true, setListShown(false, false) makes the progress view VISIBLE, and a second identical
     * call returns at once. Calling this before onCreateView throws, because mProgressContainer is
     * still null.
     */
    public void setListShown(boolean shown, boolean animate) 
    {
    	if (mListShown == shown) 
    	{
    		return;
    	}
    	mListShown = shown;
    	if (shown) 
    	{
    		if (animate) 
    		{
    			mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
    					getActivity(), android.R.anim.fade_out));
    		}
    		mProgressContainer.setVisibility(View.GONE);
    	} 
    	else 
    	{
    		if (animate) 
    		{
    			mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
    					getActivity(), android.R.anim.fade_in));
    		}
    		mProgressContainer.setVisibility(View.VISIBLE);
    	}
    }
    /**
     * Set the currently displayed shown state of the list.
     * 
     * @param shown
     *            If true, the list view is shown; if false, the progress
     *            indicator. The initial value is true.
     */
    public void setListShown(boolean shown) 
    {
    	setListShown(shown, true);
    }
    /**
     * Like {@link #setListShown(boolean)}, but no animation is used when
     * transitioning from the previous state.
     */
    public void setListShownNoAnimation(boolean shown) 
    {
    	setListShown(shown, false);
    }
    
    View mListContainer;
    View mProgressContainer;
    /**
     * Set to true in onCreateView; the LoadShareAcls call at the end of onCreateView then flips it
     * to false until a task finishes.
     */
    boolean mListShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.share_acls, container, false);

       	if( mPath == null)
			Log.i("main", "ShareAcls onCreateView > null");
		else
			Log.i("main", "ShareAcls onCreateView > " + mPath );
        MainActivity.mThisActivity.ShowUpButtonInstead(true);
        mPublicUriEnabled = (CheckBox) view.findViewById(R.id.pub_enabled);
        mPublicUri = (TextView) view.findViewById(R.id.PublicLink);
        mList = (ListView) view.findViewById(android.R.id.list);
        mEmptyText = (LinearLayout) view.findViewById(R.id.emptyTextContainer);
        // The adapter also receives this fragment as mParent, so rows can call back into it.
        listAdapter = new ShareAclArrayAdapter(MainActivity.mThisActivity);
        mList.setAdapter(listAdapter);
    
        mListContainer = view.findViewById(R.id.listContainer);
        mProgressContainer = view.findViewById(R.id.progressContainer);
        mListShown = true;
        
        ((ShareAclArrayAdapter) listAdapter).mParent = this;
        
        TextView viewFileName = (TextView) view.findViewById(R.id.share_acls_filename);

        if( viewFileName != null)
        	viewFileName.setText( mPath );

        ImageView fileIcon = (ImageView) view.findViewById(R.id.share_acls_fileicon);
        
        // The value returned is passed straight to setImageResource as a drawable id, unless the
        // activity marks the share as a folder, in which case the folder drawable is used.
        int FileClass = SuffixMap.staticMap.GetFileClass( this.mPath );
        
        if( fileIcon != null )
        {
        	if( MainActivity.mThisActivity.mCurrentShareIsFolder == true )
        		fileIcon.setImageResource(R.drawable.tint_folder2);
        	else
            	fileIcon.setImageResource(FileClass );
        }
        // Pass this to the bindings below
        ShareAcls acls = this;
        
        // Inside these anonymous listeners "this" means the listener, which is why the fragment is
        // passed to the task through the captured local acls.
        mPublicUriEnabled.setOnClickListener(new View.OnClickListener()
        {
		    @Override
		    public void onClick(View v)
		    {
                // By the time onClick runs the box has already toggled, so isChecked gives the new
                // wanted state; onPostExecute later sets the box from what the server reports.
                mEnableDisable = mPublicUriEnabled.isChecked();
		    	// The progress view stays up until the task's onPostExecute calls
		    	// setListShown(true, false).
		    	setListShown(false, false);
	            EnableDisablePublicLinkAsyncTask loadTask = new EnableDisablePublicLinkAsyncTask();
	            loadTask.execute(acls);
		    }
        });

        // If a button is absent from the layout, findViewById returns null and setOnClickListener
        // throws a NullPointerException. The catch swallows it, so that button is skipped and
        // setup carries on.
        try 
        {
            ImageButton refreshBtn = (ImageButton) view.findViewById(R.id.menu_refresh);
        
            refreshBtn.setOnClickListener(new View.OnClickListener()
            {
			    @Override
			    public void onClick(View v)
			    {
	                LoadShareAcls();
			    }
            });
        }
        catch (Exception ex)
        {
        	
        }

        try 
        {
            // Kept as a field because both tasks show or hide it along with the link text.
            mCopyBtn = (Button) view.findViewById(R.id.copyBtn);
        
            mCopyBtn.setOnClickListener(new View.OnClickListener()
            {
			    @Override
			    public void onClick(View v)
			    {
					ClipboardManager clipboard = (ClipboardManager)MainActivity.mThisActivity.getSystemService(MainActivity.mThisActivity.CLIPBOARD_SERVICE);
					// Copies whatever text mPublicUri shows now, which is the last link set by a
					// task's onPostExecute.
					ClipData clip = ClipData.newPlainText("PublicLink", mPublicUri.getText());
					clipboard.setPrimaryClip(clip);
					
					try
					{
						Toast toast = Toast.makeText(MainActivity.mThisActivity, "link is copied to clipboard", Toast.LENGTH_SHORT);
						toast.show();
					}
					catch( Exception ex)
					{
						
					}
			    }
            });
        }
        catch (Exception ex)
        {
        	
        }
        
        try 
        {
            ImageButton exitBtn = (ImageButton) view.findViewById(R.id.menu_exit);
        
            exitBtn.setOnClickListener(new View.OnClickListener()
            {
			    @Override
			    public void onClick(View v)
			    {
			       	MainActivity.mThisActivity.CloseShare();
			    }
            });
        }
        catch (Exception ex)
        {
        	
        }

        try 
        {
            ImageButton inviteBtn = (ImageButton) view.findViewById(R.id.menu_invite);
        
            inviteBtn.setOnClickListener(new View.OnClickListener()
            {
			    @Override
			    public void onClick(View v)
			    {
                MainActivity.mThisActivity.InviateUser();
			    }
            });
        }
        catch (Exception ex)
        {
        	
        }

        // The floating button is checked for null instead of being wrapped in a try, with the same
        // result when it is absent.
        FloatingActionButton fabAddPerson = (FloatingActionButton) view.findViewById(R.id.share_acls_fab_add_person);
        if (fabAddPerson != null) {
            fabAddPerson.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.mThisActivity.InviateUser();
                }
            });
        }

        // A row click has no action.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
	      @Override
	      public void onItemClick(AdapterView<?> l, View v, int position, long id)
	      {
	      }
    	});
        
        // A fresh load starts on every view creation, so the list and link state are fetched again
        // each time the view is rebuilt.
        LoadShareAcls();
        
        return view;
    }    
    
    /**
     * Asks for confirmation first. On yes, the share is removed by share uid and email, and the
     * result is checked right away: null shows a generic alert, a failure shows the server's
     * reason, and a success reloads the list. No has a null listener and only closes the dialog.
     */
    public void DeleteShareAcl(final PeerShareAcl acl)
    {
        new AlertDialog.Builder(MainActivity.mThisActivity).setIcon(R.drawable.error)
        .setTitle(R.string.delete)
        .setMessage("Cancel Sharing to:" + acl.mUserEmail + "?")
        .setPositiveButton(R.string.yes,
          new DialogInterface.OnClickListener() 
          {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
                com.dalrenex.cloud.Result r=  AsyncRemovePeerAcl.RemoveShareACL( acl.mShareUid, acl.mUserEmail);
               
                if (r == null) 
                {
                    MainActivity.mThisActivity.showAlert("Failed to cancel the sharing");
                }
                else if (!r.isSuccess()) 
                {
                    MainActivity.mThisActivity.showAlert("Failed to cancel the sharing:" + r.getReason());
                }
                else
                {
                	LoadShareAcls();
                }
                
            }
          }) 
        .setNegativeButton(R.string.no, null).show();
    }
    
    
    
    public void LoadShareAcls()
    {
		// The progress view goes up before the task starts; two quick calls run two tasks, and
		// whichever finishes last sets the final state.
		setListShown(false, false);
        // A new task is created for each call because an AsyncTask instance can be executed only
        // once.
        ShareAclsLoadAsyncTask loadTask = new ShareAclsLoadAsyncTask();
        loadTask.execute(this);
	    return; 
    }
    
    /**
     * Sends the wanted public-link state to the server and gets back the share list together with
     * the link fields, which are kept in mRes.
     */
    public class EnableDisablePublicLinkAsyncTask extends AsyncTask <ShareAcls, Integer, ArrayList<PeerShareAcl>>
    {
    	 ProgressDialog dialog;	
    	 ShareAcls mFragment;
    	 PeerACLResult mRes = null;
    	 
    	 
    	 @Override
    	 protected void onPreExecute() 
    	 {
    		 // Created on the UI thread in onPreExecute and dismissed at the start of
    		 // onPostExecute, before anything that could throw.
    		 dialog = new ProgressDialog(MainActivity.mThisActivity);
    		 dialog.setMessage("Loading...");
    		 dialog.show();
    	 }

    	 /*
    	  * return null: complete failure
    	  */
    	 @Override
    	 protected ArrayList<PeerShareAcl> doInBackground(ShareAcls... fragments) 
    	 {

		    		// Only the first argument is used; execute is always passed the fragment that
		    		// started the task.
		    		mFragment = fragments[0];
    		 		ArrayList<PeerShareAcl> list = null;
    		 		
    		 		WcfClientLibStorage clientlib = AsyncDir.getClient();
    		 		
    		 		if( clientlib != null )
    		 		{
    		 			// The server call reads the path and folder flag from the activity, not
    		 			// from mFragment.mPath. mEnableDisable is the checkbox state at the moment of
    		 			// the click, sent as the wanted state.
    		 			PeerACLResult pr =  clientlib.PeerEnableDisableSharePublicLink(MainActivity.mThisActivity.mActualPath, MainActivity.mThisActivity.mCurrentShareIsFolder, mFragment.mEnableDisable );
    		 			// mRes is kept even when the call failed, so onPostExecute can still apply
    		 			// the link fields; the list stays null, and the empty text is shown.
    		 			if( pr != null )
    		 			{
    		 				mRes = pr;
    		 				if( pr.isSuccess() )
    		 					list = pr.getShareAcls();
    		 			}
    		 		}
    		 		
    		 		return list;
    	 }
    	 

    	 protected void onProgressUpdate(Integer... progress) 
    	 {
    	 }

    	 
    	 @Override
    	 protected void onPostExecute(ArrayList<PeerShareAcl> Acls) 
    	 {
    		 if (dialog.isShowing() == true) 
    		 {		        
    			 dialog.dismiss();
    		 }

    		 try
    		 {
    			
    				 
        			 // mRes is null when there is no client or the server returned null, and then
        			 // all three link widgets are hidden. Otherwise mHasPublicUri drives the link
        			 // text, the copy button and the check mark, and mPublicUriEnabled drives
        			 // whether the checkbox is visible. Example: mHasPublicUri false and
        			 // mPublicUriEnabled true leaves only an unchecked checkbox.
        			 if( mRes != null )
        			 {
    	                mFragment.mPublicUri.setText(mRes.mPublicUri);
    	                if( !mRes.mHasPublicUri )
    	                {
                    		mFragment.mPublicUri.setVisibility( View.GONE);
                        	mFragment.mCopyBtn.setVisibility( View.GONE);
                        	mFragment.mPublicUriEnabled.setChecked(false);
    	                }
    	                else
    	                {
                    		mFragment.mPublicUri.setVisibility( View.VISIBLE );
                        	mFragment.mCopyBtn.setVisibility( View.VISIBLE);
                        	mFragment.mPublicUriEnabled.setChecked(true);
    	                }
    	                
    	                if( !mRes.mPublicUriEnabled )
    	                	mFragment.mPublicUriEnabled.setVisibility(View.GONE);
    	                else
    	                	mFragment.mPublicUriEnabled.setVisibility(View.VISIBLE);
        			 }
        			 else
        			 {
                 		mFragment.mPublicUri.setVisibility( View.GONE);
                    	mFragment.mCopyBtn.setVisibility( View.GONE);
                    	mFragment.mPublicUriEnabled.setVisibility(View.GONE);
        			 }
    			 
    			 
    			 // Clearing first and then adding in index order keeps the adapter in the same
    			 // order as the server's list; a null list leaves it empty.
    			 mFragment.listAdapter.clear();
    			 if( Acls != null )
    			 {
    				 for( int i = 0; i < Acls.size(); ++i )
    					 mFragment.listAdapter.add( Acls.get(i));
    			 }
    			 mFragment.listAdapter.notifyDataSetChanged();
    			 
    			 mFragment.setListShown(true, false);
    			 
    			 
    			 // These fields belong to the enclosing fragment, not mFragment. They match because the
    			 // task is always run with that same fragment.
    			 if( Acls == null || Acls.size() == 0)
    			 {
    				 mList.setVisibility( View.GONE);
    				 mEmptyText.setVisibility(View.VISIBLE);
    			 }
    			 else
    			 {
    				 mList.setVisibility( View.VISIBLE);
    				 mEmptyText.setVisibility(View.GONE);
    			 }
    		 }
    		 catch( Exception ex )
    		 {
	    			// Any exception, for example from views that no longer exist, is only logged,
	    			// so the screen may keep its old contents.
	    			Log.i("dir", "Exception " + ex.getMessage());
    		 }
    	 }
    	
    }

    
    /**
     * Same flow as EnableDisablePublicLinkAsyncTask, but the server call only lists the current
     * share entries and link state without changing them.
     */
    public class ShareAclsLoadAsyncTask extends AsyncTask <ShareAcls, Integer, ArrayList<PeerShareAcl>>
    {
    	 ProgressDialog dialog;	
    	 ShareAcls mFragment;
    	 PeerACLResult mRes = null;
    	 
    	 @Override
    	 protected void onPreExecute() 
    	 {
    		 dialog = new ProgressDialog(MainActivity.mThisActivity);
    		 dialog.setMessage("Loading...");
    		 dialog.show();
    	 }

    	 /*
    	  * return null: complete failure
    	  */
    	 @Override
    	 protected ArrayList<PeerShareAcl> doInBackground(ShareAcls... fragments) 
    	 {

		    		// As in the other task, only the first fragment passed to execute is used.
		    		mFragment = fragments[0];
    		 		ArrayList<PeerShareAcl> list = null;
    		 		
    		 		WcfClientLibStorage clientlib = AsyncDir.getClient();
    		 		
    		 		if( clientlib != null )
    		 		{
    		 			// The path comes from the activity at the time the task runs, not from
    		 			// mFragment.mPath.
    		 			PeerACLResult pr =  clientlib.PeerEnumShareACL(MainActivity.mThisActivity.mActualPath);
    		 			if( pr != null )
    		 			{
    		 				// Stored before the success check, so the link widgets are updated
    		 				// even when listing the entries failed.
    		 				mRes = pr;
    		 				if( pr.isSuccess() )
    		 					list = pr.getShareAcls();
    		 			}
    		 		}
    		 		
    		 		return list;
    	 }
    	 

    	 protected void onProgressUpdate(Integer... progress) 
    	 {
    	 }

    	 
    	 @Override
    	 protected void onPostExecute(ArrayList<PeerShareAcl> Acls) 
    	 {
    		 if (dialog.isShowing() == true) 
    		 {		        
    			 dialog.dismiss();
    		 }

    		 try
    		 {
    			
    				 
        			 // Applies the same rules as the other task: a null mRes hides the link text,
        			 // the copy button and the checkbox.
        			 if( mRes != null )
        			 {
    	                mFragment.mPublicUri.setText(mRes.mPublicUri);
    	                if( !mRes.mHasPublicUri )
    	                {
                    		mFragment.mPublicUri.setVisibility( View.GONE);
                        	mFragment.mCopyBtn.setVisibility( View.GONE);
                        	mFragment.mPublicUriEnabled.setChecked(false);
    	                }
    	                else
    	                {
                    		mFragment.mPublicUri.setVisibility( View.VISIBLE );
                        	mFragment.mCopyBtn.setVisibility( View.VISIBLE);
                        	mFragment.mPublicUriEnabled.setChecked(true);
    	                }
    	                
    	                if( !mRes.mPublicUriEnabled )
    	                	mFragment.mPublicUriEnabled.setVisibility(View.GONE);
    	                else
    	                	mFragment.mPublicUriEnabled.setVisibility(View.VISIBLE);
        			 }
        			 else
        			 {
                 		mFragment.mPublicUri.setVisibility( View.GONE);
                    	mFragment.mCopyBtn.setVisibility( View.GONE);
                    	mFragment.mPublicUriEnabled.setVisibility(View.GONE);
        			 }
    			 
    			 
    			 // The adapter is rebuilt from scratch on every load, so an entry that was removed
    			 // disappears even if nothing else changed.
    			 mFragment.listAdapter.clear();
    			 if( Acls != null )
    			 {
    				 for( int i = 0; i < Acls.size(); ++i )
    					 mFragment.listAdapter.add( Acls.get(i));
    			 }
    			 mFragment.listAdapter.notifyDataSetChanged();
    			 
    			 mFragment.setListShown(true, false);
    			 
    			 
    			 // mList and mEmptyText belong to the enclosing fragment, which is the same object
    			 // as mFragment because LoadShareAcls passes this.
    			 if( Acls == null || Acls.size() == 0)
    			 {
    				 mList.setVisibility( View.GONE);
    				 mEmptyText.setVisibility(View.VISIBLE);
    			 }
    			 else
    			 {
    				 mList.setVisibility( View.VISIBLE);
    				 mEmptyText.setVisibility(View.GONE);
    			 }
    		 }
    		 catch( Exception ex )
    		 {
	    			Log.i("dir", "Exception " + ex.getMessage());
    		 }
    	 }
    	
    }
    
    public void manage( FragmentManager fm, FragmentActivity act )
    {
    	// Only the activity is stored; the fragment manager argument is not used.
    	mMainActivity = act;
    }
}
