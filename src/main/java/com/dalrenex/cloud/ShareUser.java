/*
 * Shows the invite step of sharing: the path and icon of the item being shared, an email-addresses
 * field and a notes field. Every continue path (the menu item, the continue button and the
 * floating button) hides the soft keyboard and passes both texts to
 * MainActivity.mThisActivity.ShareUserClicked. The home item and the cancel button hide it and
 * call CancelShare instead. The m_ fields are filled in onCreateView, so the menu and
 * floating-button paths depend on the view having been created.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class ShareUser extends Fragment{
	FragmentActivity mMainActivity = null;
	private EditText m_TxtEmails;
	private EditText m_TxtNotes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);		
	}
	

	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.share_user_menu,menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// getCurrentFocus returns null when nothing has focus, which throws here. The empty
			// catch makes that harmless, so CancelShare still runs whether or not the keyboard
			// could be hidden.
			try{
				// Hide the soft keyboard
			    InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);	
			    if (inputManager != null)
			    	inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}catch(Exception e){}
            MainActivity.mThisActivity.CancelShare();
			return true;
		
        case R.id.share_user_continue:
            try{
                // Hide the soft keyboard
                InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
            catch(Exception e){}
            // Both strings go as typed, possibly empty; no splitting or checking of the addresses
            // happens in this class.
            MainActivity.mThisActivity.ShareUserClicked(m_TxtEmails.getText().toString(),m_TxtNotes.getText().toString());
            return true;
		default:
			return false;
		}	 
	}
	


	@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

	    // attachToRoot is false because the fragment manager attaches the returned view itself.
	    final View view = inflater.inflate(R.layout.share_user, container, false);
	    
	    // The locals are final because the continue button's listener captures them; the fields
	    // hold the same objects for the menu item and the floating button.
	    final EditText txtEmails = (EditText)view.findViewById(R.id.editTextEmail);
	    m_TxtEmails = txtEmails;
	    final EditText txtNotes = (EditText)view.findViewById(R.id.editTextNotes); 
	    m_TxtNotes = txtNotes;
	    // The up button's press arrives in onOptionsItemSelected as android.R.id.home, which
	    // cancels the share.
	    MainActivity.mThisActivity.ShowUpButtonInstead(true);
        //set file name and icon image
        TextView viewFileName = (TextView)view.findViewById(R.id.share_acls_filename);        
        if (viewFileName != null) viewFileName.setText(MainActivity.mThisActivity.mActualPath);      
        
        ImageView fileIcon = (ImageView)view.findViewById(R.id.share_acls_fileicon);
        // The icon is picked the same way as on the protection screen: a fixed folder drawable for
        // folders, otherwise the resource id from GetFileClass.
        int FileClass = SuffixMap.staticMap.GetFileClass(MainActivity.mThisActivity.mActualPath);
        if (fileIcon != null)
        {
        	if (MainActivity.mThisActivity.mCurrentShareIsFolder)
        		fileIcon.setImageResource(R.drawable.tint_folder2);
        	else
        		fileIcon.setImageResource(FileClass);	
        }
	    //find continuebtn by ID
	    try
	    {
	           // A layout without continuebtn makes findViewById return null and
	           // setOnClickListener throw; the empty catch lets the rest of the setup go on.
	           Button continueBtn = (Button)view.findViewById(R.id.continuebtn);
	           continueBtn.setOnClickListener(new Button.OnClickListener(){
	           @Override
	            public void onClick( View v )
	           {
	        	   // The keyboard is hidden first, and a failure there is swallowed, so
	        	   // ShareUserClicked runs either way.
	        	   try{
	        		   // Hide the soft keyboard
	        		   InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        		   if (inputManager != null)
	        			   inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	        	   }catch(Exception e){}
	               MainActivity.mThisActivity.ShareUserClicked(txtEmails.getText().toString(),txtNotes.getText().toString());
	           }});
	    }
	    catch(Exception e)
	    {

	    }        
	    //find cancelbtn by ID
	    try
	    {
	           // Guarded the same way as the continue button.
	           Button cancelBtn = (Button)view.findViewById(R.id.cancelbtn);
	           cancelBtn.setOnClickListener(new Button.OnClickListener(){
	           @Override
	            public void onClick( View v )
	           {
	        	   try{
	        		   // Hide the soft keyboard
	        		   InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        		   if (inputManager != null)
	        			   inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	        	   }catch(Exception e){}
	        	   MainActivity.mThisActivity.CancelShare();
	           }});
	    }
	    catch(Exception e)
	    {

	    }  
	    
	    // The floating button is optional and is null-checked instead of wrapped in try.
	    FloatingActionButton fabInviteContinue = (FloatingActionButton)view.findViewById(R.id.share_user_fab_continue);
	    if (fabInviteContinue != null)
	    {
	    	fabInviteContinue.setOnClickListener(new View.OnClickListener() {
	    			@Override
		            public void onClick(View v) {
	    		   try{
	    	        		   // Hide the soft keyboard
	    	        		   InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    	        		   if (inputManager != null)
	    	        			   inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	    	        	   }catch(Exception e){}
	    	        	   MainActivity.mThisActivity.ShareUserClicked(m_TxtEmails.getText().toString(),m_TxtNotes.getText().toString());
		            }
	    	});
	    }
	    
	    return view;
    }
}
