/*
 * Builds the screen where the user chooses how a file or folder is shared: an expiry period,
 * read-only or write access, an optional password and four check-box options. It then hands all of
 * them to MainActivity.mThisActivity.CommitShare. onCreateView inflates the layout, stores each
 * control in a field, picks which protection controls to show from CanGrantShareWrite, and wires
 * the cancel, back, share and floating continue buttons. The share menu item, the share button and
 * the floating button each turn the spinner position into a day count the same way and make the
 * same CommitShare call. The menu path reads the m_ fields, so it relies on onCreateView having
 * run first.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ShareProtect extends Fragment{
	FragmentActivity mMainActivity = null;
	private RadioButton m_AllowUpdate = null;
	private RadioButton m_ReadOnly = null;
	private RadioButton m_NoProtection = null;
	private RadioButton m_PwdProtection = null;	
	private EditText m_SharePwd = null;
	private CheckBox m_ViewOnly = null;
    private CheckBox m_DownloadEmail = null;
    private CheckBox m_UploadEmail = null;
    private CheckBox m_NotifyEmail = null;
    private CheckBox m_DownloadOnly = null;
    
	private Spinner m_Expiredays = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the fragment for options-menu callbacks; without it neither
		// onCreateOptionsMenu nor onOptionsItemSelected is called for this fragment.
		setHasOptionsMenu(true);		
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.share_protect_menu,menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Days starts at 7, so any position outside 0–9, such as the -1 a spinner reports when
		// nothing is selected, shares for one week.
		int Days = 7;
		switch (item.getItemId()) {
		case android.R.id.home:
            // The up/home item leaves through BackToGuestAccount, the same call the back button
            // makes.
            MainActivity.mThisActivity.BackToGuestAccount();
			return true;	
        case R.id.share_protect_share:
                    // Positions follow the order of the labels added in onCreateView, so the two
                    // must stay in step. For example, position 5 is "1 month" and gives Days = 30,
                    // and position 9, "never", is sent as 9999 days.
                    switch (m_Expiredays.getSelectedItemPosition())
                    {
                            case  0:Days = 1;          	
                            	break;
                            case  1:Days = 3;      
                            	break;	
                            case 2:Days = 5;      	
                            	break;	
                            case 3:Days = 7;                                 	 
                            	break;
                            case 4:Days = 14;      	
                            	break;	
                            case 5:Days = 30;      	
                            	break;	
                            case 6:Days = 90;      	
                            	break;	
                            case 7:Days = 180;      	
                            	break;	
                            case 8:Days = 365;      	
                            	break;	
                            case 9:Days = 9999;      	
                            	break;	
                    }
                    
                    // The password text is sent whatever the password button's state, and the
                    // boolean before it tells whether it applies. Argument order must match
                    // CommitShare: days, write allowed, view-only, password on, password, then the
                    // download-email, upload-email, notify-email and download-only flags.
                    MainActivity.mThisActivity.CommitShare(Days,m_AllowUpdate.isChecked(),m_ViewOnly.isChecked(),
                            m_PwdProtection.isChecked(),m_SharePwd.getText().toString(),
                            m_DownloadEmail.isChecked(),
                            m_UploadEmail.isChecked(),
                            m_NotifyEmail.isChecked(),
                            m_DownloadOnly.isChecked());
                    // Returning true marks the item as consumed; any other id returns false so the
                    // activity can handle it.
                    return true;
		default:
			return false;
		}	 
	}
	
	@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

	    // attachToRoot is false because the fragment manager adds the returned view to container
	    // itself.
	    View view = inflater.inflate(R.layout.share_protect, container, false);
	    // The up button's press arrives in onOptionsItemSelected as android.R.id.home.
	    MainActivity.mThisActivity.ShowUpButtonInstead(true);
	    
	    TextView viewFileName = (TextView)view.findViewById(R.id.share_acls_filename);        
        // The path label is only filled when the layout has that view; the icon below is guarded
        // the same way.
        if (viewFileName != null) viewFileName.setText(MainActivity.mThisActivity.mActualPath);      
        
        ImageView fileIcon = (ImageView)view.findViewById(R.id.share_acls_fileicon);
        // GetFileClass's result is used as a drawable resource id for files; folder shares get the
        // fixed folder icon instead.
        int FileClass = SuffixMap.staticMap.GetFileClass(MainActivity.mThisActivity.mActualPath);
        if (fileIcon != null)
        {
        	if (MainActivity.mThisActivity.mCurrentShareIsFolder)
        		fileIcon.setImageResource(R.drawable.tint_folder2);
        	else
        		fileIcon.setImageResource(FileClass);	
        }
      //set the spinner here...
        
        final Spinner Expiredays = (Spinner)view.findViewById(R.id.expirdays); 
        // Kept in a field so the share menu item can read the chosen period.
        m_Expiredays = Expiredays;
        // Spinner Drop down elements
        List<String> list = new ArrayList<String>();
        // The order of these labels defines the positions decoded by the three switch statements;
        // inserting or reordering one shifts every mapping after it.
        list.add("1 day");
        list.add("3 days");
        list.add("5 days");
        list.add("1 week");
        list.add("2 weeks");
        list.add("1 month");   
        list.add("3 months");
        list.add("half year");
        list.add("1 year");
        list.add("never"); 	        
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MainActivity.mThisActivity, android.R.layout.simple_spinner_item, list);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        Expiredays.setAdapter(dataAdapter);
        // Position 3 is "1 week", matching the Days = 7 fallback.
        Expiredays.setSelection(3);
        final RadioButton AllowUpdate = (RadioButton)view.findViewById(R.id.radio_share_write);
        m_AllowUpdate = AllowUpdate;
        final RadioButton ReadOnly = (RadioButton)view.findViewById(R.id.radio_readonly);
        m_ReadOnly = ReadOnly;
        // Read-only is the starting choice and this code never checks AllowUpdate, so write access
        // is requested only when the user picks it.
        ReadOnly.setChecked(true);
        final RadioButton NoProtection = (RadioButton)view.findViewById(R.id.radio_nopwd);
        m_NoProtection = NoProtection;
        final RadioButton PwdProtection = (RadioButton)view.findViewById(R.id.radio_share_pwd);
        m_PwdProtection = PwdProtection;
        final EditText SharePwd = (EditText)view.findViewById(R.id.editSharePwd);
        m_SharePwd = SharePwd;
        final CheckBox ViewOnly = (CheckBox)view.findViewById(R.id.view_only);
        m_ViewOnly = ViewOnly;
        final CheckBox DownloadEmail = (CheckBox)view.findViewById(R.id.download_email);
        m_DownloadEmail = DownloadEmail;
        final CheckBox UploadEmail = (CheckBox)view.findViewById(R.id.upload_email);
        m_UploadEmail = UploadEmail;
        final CheckBox NotifyEmail = (CheckBox)view.findViewById(R.id.notify_email);
        m_NotifyEmail = NotifyEmail;
        final CheckBox DownloadOnly = (CheckBox)view.findViewById(R.id.download_only);
        m_DownloadOnly = DownloadOnly;
        // Users who cannot grant write access get the password choice preselected and no write
        // option. Users who can get the write option, with NoProtection checked and the password
        // controls hidden, so the password flag they send is false.
        if (!MainActivity.mThisActivity.CanGrantShareWrite())
        {
                PwdProtection.setChecked(true);
                AllowUpdate.setVisibility(View.GONE);
        }
        else
        {
                NoProtection.setChecked(true);
                PwdProtection.setVisibility(View.GONE);                
                NoProtection.setVisibility(View.GONE);
                // Unlike the views above, pwd_panel and separatora are not null-checked, so the
                // layout must contain both.
                view.findViewById(R.id.pwd_panel).setVisibility(View.GONE);
                
                view.findViewById(R.id.separatora).setVisibility(View.GONE);
                AllowUpdate.setVisibility(View.VISIBLE);
        }
        //find cancelbtn by ID
        try
        {
                // If the layout has no cancelbtn, findViewById returns null and setOnClickListener
                // throws; the empty catch lets setup continue. The back and share buttons are
                // handled the same way.
                Button cancelBtn = (Button)view.findViewById(R.id.cancelbtn);
                cancelBtn.setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick( View v )
                {
                	// Cancel leaves the share flow through CancelShare, while back goes to
                	// BackToGuestAccount.
                	MainActivity.mThisActivity.CancelShare();
                }});
        }
        catch(Exception e)
        {

        }
        try
        {
               Button backBtn = (Button)view.findViewById(R.id.backbtn);
               backBtn.setOnClickListener(new Button.OnClickListener(){
               @Override
                public void onClick( View v )
               {
            	   MainActivity.mThisActivity.BackToGuestAccount();
               }});
        }
        catch(Exception e)
        {

        }
        try
        {
               Button shareBtn = (Button)view.findViewById(R.id.sharebtn);
               shareBtn.setOnClickListener(new Button.OnClickListener(){
               @Override
                public void onClick( View v )
               {                             
                    // Same position-to-days mapping as the share menu item, but it reads the final
                    // locals captured by this listener rather than the fields.
                    int Days = 7;
                    switch (Expiredays.getSelectedItemPosition())
                    {
                            case  0:Days = 1;          	
                            	break;
                            case  1:Days = 3;      
                            	break;	
                            case 2:Days = 5;      	
                            	break;	
                            case 3:Days = 7;                                 	 
                            	break;
                            case 4:Days = 14;      	
                            	break;	
                            case 5:Days = 30;      	
                            	break;	
                            case 6:Days = 90;      	
                            	break;	
                            case 7:Days = 180;      	
                            	break;	
                            case 8:Days = 365;      	
                            	break;	
                            case 9:Days = 9999;      	
                            	break;	
                    }
                    
                    MainActivity.mThisActivity.CommitShare(Days,AllowUpdate.isChecked(),ViewOnly.isChecked(),
                            PwdProtection.isChecked(),SharePwd.getText().toString(),
                            DownloadEmail.isChecked(),
                            UploadEmail.isChecked(),
                            NotifyEmail.isChecked(),
                            DownloadOnly.isChecked());
           }});
        }
        catch(Exception e)
        {

        }
        
        // The floating button is optional in the layout and is null-checked here rather than
        // wrapped in try.
        FloatingActionButton fabProtectContinue = (FloatingActionButton)view.findViewById(R.id.share_protect_fab_continue);
        if (fabProtectContinue != null)
        {
	        fabProtectContinue.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                // Same position-to-days mapping and CommitShare call as the share button.
		                int Days = 7;
	                    switch (Expiredays.getSelectedItemPosition())
	                    {
	                            case  0:Days = 1;          	
	                            	break;
	                            case  1:Days = 3;      
	                            	break;	
	                            case 2:Days = 5;      	
	                            	break;	
	                            case 3:Days = 7;                                 	 
	                            	break;
	                            case 4:Days = 14;      	
	                            	break;	
	                            case 5:Days = 30;      	
	                            	break;	
	                            case 6:Days = 90;      	
	                            	break;	
	                            case 7:Days = 180;      	
	                            	break;	
	                            case 8:Days = 365;      	
	                            	break;	
	                            case 9:Days = 9999;      	
	                            	break;	
	                    }
	                    
	                    MainActivity.mThisActivity.CommitShare(Days,AllowUpdate.isChecked(),ViewOnly.isChecked(),
	                            PwdProtection.isChecked(),SharePwd.getText().toString(),
	                            DownloadEmail.isChecked(),
	                            UploadEmail.isChecked(),
	                            NotifyEmail.isChecked(),
	                            DownloadOnly.isChecked());
	                    }
		        });
        }
	    return view;
    }
}
