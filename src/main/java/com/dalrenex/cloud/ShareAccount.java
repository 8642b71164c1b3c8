/*
 * Screen in the share flow offering two radio choices, radio_no_account and radio_create_guest,
 * with no account checked by default. The continue button, the floating action button and the
 * continue menu item all pass the guest choice to MainActivity.ShareAccountClicked. Cancel goes to
 * CancelShare, while back and up return to the "@sharedlg" page through setCurrentDir. The view
 * also shows the path being shared and a folder or file-type icon taken from MainActivity's share
 * state.
 */
package com.dalrenex.cloud;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class ShareAccount extends Fragment {

	FragmentActivity mMainActivity = null;
	private RadioButton m_CreateUserBtn = null;
	
	public ShareAccount() 
	{		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	   super.onCreate(savedInstanceState);
	   // Without this, the fragment's options menu callbacks below are not called.
	   setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.share_acct_menu, menu);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the handled items and false otherwise, so the system can pass an
		// unmatched item on.
		boolean bResult = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			MainActivity.mThisActivity.setCurrentDir("@sharedlg");
			break;
		case R.id.share_acct_continue:
			// m_CreateUserBtn is assigned in onCreateView, and its checked state is read at click
			// time.
			MainActivity.mThisActivity.ShareAccountClicked(m_CreateUserBtn.isChecked());
			break;
		case R.id.share_acct_cancel:
			MainActivity.mThisActivity.CancelShare();
			break;
		default:
			bResult = false;
			break;			
		}
		return bResult;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.share_account, container, false);
 
		RadioButton NoCreateUser = (RadioButton) view.findViewById(R.id.radio_no_account);
		final RadioButton CreateUser = (RadioButton) view.findViewById(R.id.radio_create_guest);
		// Kept in a field so the menu and FAB handlers outside this method read the same button.
		m_CreateUserBtn = CreateUser;
		// The default means that continuing without touching the radios passes false.
		NoCreateUser.setChecked(true);
		
		MainActivity.mThisActivity.ShowUpButtonInstead(true);
		
		//continue button
    	try {
    		// Each button is wired in its own try, so a view missing from the layout, which makes
    		// findViewById return null, skips only that listener.
    		Button continueBtn = (Button) view.findViewById(R.id.continuebtn);
    		continueBtn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				MainActivity.mThisActivity.ShareAccountClicked(CreateUser.isChecked());
    			}
    		});
    	} catch (Exception e) { }
    	//cancel button
    	try {
    		Button cancelBtn = (Button) view.findViewById(R.id.cancelbtn);
    		cancelBtn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				MainActivity.mThisActivity.CancelShare();
    			}
    		});
    	} catch (Exception e) { }
    	try {
    		Button backBtn = (Button) view.findViewById(R.id.backbtn);
    		backBtn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				MainActivity.mThisActivity.setCurrentDir("@sharedlg");
    			}
    		});
    	} catch (Exception e) { }
    	
    	MainActivity.mThisActivity.ShowUpButtonInstead(true);
    	
    	//file_name, file_icon
    	TextView viewFileName = (TextView) view.findViewById(R.id.share_acls_filename);
    	if (viewFileName != null)
    	{
    		viewFileName.setText(MainActivity.mThisActivity.mActualPath);
    	}
    	ImageView fileIcon = (ImageView) view.findViewById(R.id.share_acls_fileicon);
    	// SuffixMap gives a drawable resource for the path's file type; a folder share uses
    	// tint_folder2 instead.
    	int FileClass = SuffixMap.staticMap.GetFileClass(MainActivity.mThisActivity.mActualPath);
    	if (fileIcon != null)
    	{
    		//if folder tint folder2
    		if (MainActivity.mThisActivity.mCurrentShareIsFolder)
    			fileIcon.setImageResource(R.drawable.tint_folder2);
    		else 
    			fileIcon.setImageResource(FileClass);
    	}
    	
    	FloatingActionButton fabShareAcctContinue = (FloatingActionButton) view.findViewById(R.id.share_acct_fab_continue);
    	// The FAB is optional in the layout; when present it does what the continue button does.
    	if (fabShareAcctContinue != null)
    	{
    		fabShareAcctContinue.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				MainActivity.mThisActivity.ShareAccountClicked(m_CreateUserBtn.isChecked());
    			}
    		});
    	}
    	
		return view;
	}
}
