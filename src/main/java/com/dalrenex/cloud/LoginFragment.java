/*
 * Shows the sign-in dialog, prefills it from the "dalrenex" shared preferences, and runs the login
 * on a background AsyncTask. A click reads and normalises the user name, password and access
 * point, disables the button and starts LoginAsyncTask, which calls the WcfClientLibStorage client
 * with either a first-step or a code-step login. On a code request the task saves the server's
 * second context in mSecondContext and swaps to the two-factor layout, so the next click sends
 * that context. On success it saves or clears preferences, hands the client to MainApplication,
 * dismisses the dialog and notifies MainActivity; any other dismissal finishes the activity.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibStorage;

public class LoginFragment extends DialogFragment {
	
	/**
	 * Set true just before a successful dismiss so onDismiss does not finish the activity.
	 */
	boolean mDone = false;
	TextView mLoginReasonHint = null;
	/**
	 * Held until onCreateView copies it into mLoginReasonHint, so setReasonHint must be called
	 * before the view is built to have any effect.
	 */
	String sLoginReasonHint = null;
	/**
	 * Read from the checkbox on each click; onPostExecute uses it to choose between saving and
	 * clearing the stored login.
	 */
	boolean bKeepSignedIn = false;
	
	private String CustomUrlEndpoint = null;
	/**
	 * Null for a first-step login; set from the server's reply when a code is needed and passed as
	 * the fifth task argument.
	 */
	private String mSecondContext = null;
	
	/**
	 * Exceptions, such as getView returning null after the view is gone, are swallowed so callers
	 * from the task never fail here.
	 */
	public void showLoginProgress(){
		try{
			LinearLayout pbc = (LinearLayout)this.getView().findViewById(R.id.loginProgressContainer);
			if (pbc != null)
				pbc.setVisibility(View.VISIBLE);
		}catch(Exception ee){}
	}
	
	/**
	 * Opening the options menu shows the settings dialog instead of preparing menu items.
	 */
	public void onPrepareOptionsMenu (Menu menu){
		MainActivity.mThisActivity.showSettingsDialog();
	}		

	public void hideLoginProgress(){
		try{
			LinearLayout pbc = (LinearLayout)this.getView().findViewById(R.id.loginProgressContainer);
			if (pbc != null)
				pbc.setVisibility(View.INVISIBLE);
		}catch(Exception ee){}
	}
	
	/**
	 * Unlike the progress helpers this does not catch exceptions, so it needs a live view.
	 */
	public void enableLoginAgain(){
		Button loginBtn = (Button)this.getView().findViewById(R.id.loginBtn);
		if (loginBtn != null)
			loginBtn.setEnabled(true);
	}
	

	/**
	 * Only one of the two layouts is visible at a time; GONE frees the space of the hidden one.
	 */
	public void ShowTwoFactorUI(){
		LinearLayout twoui = (LinearLayout)this.getView().findViewById(R.id.twofactorui);
		LinearLayout basicui = (LinearLayout)this.getView().findViewById(R.id.basicui);
		twoui.setVisibility(View.VISIBLE);
		basicui.setVisibility(View.GONE);
	}
	
	public void ShowBasicLoginUI(){
		LinearLayout twoui = (LinearLayout)this.getView().findViewById(R.id.twofactorui);
		LinearLayout basicui = (LinearLayout)this.getView().findViewById(R.id.basicui);
		basicui.setVisibility(View.VISIBLE);
		twoui.setVisibility(View.GONE);
	}	

	
	public void addRootDirFragment()
	{
		
	}
	
	/**
	 * Hides the keyboard, gathers the inputs, disables the button against double submits and
	 * starts the task; the button is re-enabled in onPostExecute.
	 */
	public void LoginBtnClicked(){
		try{
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(), 0);
		}catch(Exception ee){
			
		}		
		EditText txtUserName = (EditText)this.getView().findViewById(R.id.loginUser);
		EditText txtPassword = (EditText)this.getView().findViewById(R.id.loginPassword);
		EditText AP = (EditText)this.getView().findViewById(R.id.loginAP);

		txtUserName.clearFocus();
		txtPassword.clearFocus();
		AP.clearFocus();

		String username = txtUserName.getText().toString();
		if (username != null)
			username = username.trim();

		String password = txtPassword.getText().toString();

		String accessP = AP.getText().toString();
		// An empty access point falls back to MainActivity.accesspoint, and so does one that is
		// only a scheme with nothing after it.
		String DEFAULT_ACCESSPOINT = MainActivity.accesspoint;
		String substring1 ;
		if (accessP == null || accessP.length() == 0) {
			accessP = DEFAULT_ACCESSPOINT;
		} 
		if (accessP != null)
			accessP = accessP.trim();
		if (accessP.toLowerCase().startsWith("http://")) {
			substring1 = accessP.substring(7);
			if (substring1 == null || substring1.length() == 0) {
				accessP = DEFAULT_ACCESSPOINT;
			} else {
				accessP = "http://" + substring1.trim();
			}
		} else if (accessP.toLowerCase().startsWith("https://")) {
			substring1 = accessP.substring(8);
			if (substring1 == null || substring1.length() == 0) {
				accessP = DEFAULT_ACCESSPOINT;
			} else {
				accessP = "https://" + substring1.trim();
			}
		}

		CustomUrlEndpoint = accessP;
		CheckBox keepSignedIn = (CheckBox) this.getView().findViewById(R.id.checkBoxKeepSignedIn);
		if (keepSignedIn != null)
			bKeepSignedIn = keepSignedIn.isChecked();
		Button loginBtn = (Button)this.getView().findViewById(R.id.loginBtn);
		if (loginBtn != null)
			loginBtn.setEnabled(false);		
		
		LoginAsyncTask loginTask = new LoginAsyncTask();
		// Argument order is fixed by doInBackground: user name, password, access point, code,
		// second context.
		loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, password, accessP,
				((EditText)this.getView().findViewById(R.id.twocode)).getText().toString(), mSecondContext);		
	}
	
	public void setReasonHint(String s){
		sLoginReasonHint = s;
	}
	
	/**
	 * Every new view starts on the basic layout, even while mSecondContext is still set.
	 */
	public void onViewCreated (View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		ShowBasicLoginUI();
	}
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login, container, false);
		
		getDialog().setTitle(R.string.login_please_login);
		mLoginReasonHint = (TextView)v.findViewById(R.id.textViewReasonHint);
		if (mLoginReasonHint != null && sLoginReasonHint != null)
			mLoginReasonHint.setText(sLoginReasonHint);
		
		Button loginBtn = (Button)v.findViewById(R.id.loginBtn);
		EditText txtUserName = (EditText)v.findViewById(R.id.loginUser);
		EditText txtPassword = (EditText)v.findViewById(R.id.loginPassword);
		EditText AP = (EditText)v.findViewById(R.id.loginAP);
		// Only non-empty saved names and passwords are filled in; the access point field is set
		// even when the saved value is empty.
		SharedPreferences prefs = getActivity().getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
		if (prefs != null){
			String prefUsername = prefs.getString("username", "");
			String prefPassword = prefs.getString("password", "");
			if (prefUsername != null && prefUsername.length() > 0){
				txtUserName.setText(prefUsername);
			}
			if (prefPassword != null && prefPassword.length() > 0){
				txtPassword.setText(prefPassword);
			}
			String prefCustomUrl = prefs.getString("customurl", "");
			if (prefCustomUrl != null)
				AP.setText(prefCustomUrl);
		}	
		
		
		TextView txtVersion = (TextView)v.findViewById(R.id.textViewVersion);
		try{
			// If the package cannot be found the version line is left blank.
			PackageInfo manager = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String versionStr = getActivity().getString(R.string.login_version) + " " + manager.versionName;
			txtVersion.setText(versionStr);
		}catch(PackageManager.NameNotFoundException ee){
			txtVersion.setText("");
		}	
		
		loginBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				LoginBtnClicked();
			}		
		});
		
		// The code button runs the login again with the code and the first step's context.
		v.findViewById(R.id.twoBtn).setOnClickListener(b -> LoginBtnClicked());
		
		return v;
	}
	
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDone == false)
        	MainActivity.mThisActivity.finish();
  
    }	
	
	public class LoginAsyncTask extends AsyncTask<String, Integer, LoginResult> {
		 
		/**
		 * Kept as a field so onPostExecute can hand the logged-in client to MainApplication.
		 */
		WcfClientLibStorage client;
		
		String username = null;
		String password = null;
		String accessp  = null;
		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected LoginResult doInBackground(String... creds) {
			// Starts as a failure so the catch block and the branding check have a result to work
			// with.
			LoginResult result = new LoginResult();
			result.setSuccess(false);

			try{
				// initialize the client
				client = new WcfClientLibStorage(MainActivity.mThisActivity);
				
				username  = creds[0];
				password  = creds[1];
				accessp  = creds[2];
				
				// The endpoint is switched only for a non-empty access point; otherwise the client
				// keeps its own.
				if (accessp != null && accessp.length() > 0)
					client.updateUserEndPoint(accessp);

				// With a second-step context (creds[4]) this is the code step.
				result = creds[4] == null ? client.JsonLogin(username, password) : client.JsonSecondLogin(username, creds[3], creds[4], password);
				
				int retry = 0;
				while (retry-- > 0 && result.isSuccess() == false){
					try{
						Thread.sleep((6 - retry) * 500);
					}catch(Exception ee){}
					
					result = client.JsonLogin(username, password);
				}
			}catch(Exception ee){
				result.setSuccess(false);
				result.setReason(ee.getLocalizedMessage());			
			}	
           
            // Branding is stored only on success and when the name is not the literal text "null";
            // an empty or placeholder name is replaced with the app's own cloud name before it is
            // saved with the user name.
            if (result != null && result.isSuccess() && result.BrandingProductName != null && result.BrandingProductName.equalsIgnoreCase("null") == false){
            	GladSettings gs = new GladSettings();
           	 	if (result.BrandingProductName.length() == 0 || result.BrandingProductName.equals("CloudName_Place_Holder"))
           	 		result.BrandingProductName = getString(R.string.dalrenex_cloud_name);
            	gs.SetSettings("ProductName", result.BrandingProductName);
            	gs.SetSettings("UserName", username);
            	gs.Close();
            }
            
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		
	    /**
	     * A null result gets a generic reason; a result with no reason shows nothing;
	     * MainActivity's message box is used when available, otherwise a long Toast.
	     */
	    void showAlert(Result r){
	    	if (r == null){
	    		r = new Result();
	    		r.setReason("Login failed: null result");
	    	}
	    	if (r.getReason() != null)
	    	{
	    		if (MainActivity.mThisActivity != null)
	    			MainActivity.mThisActivity.msbox("", r.getReason());
	    		else{
		    		Toast toast = Toast.makeText(getView().getContext(), r.getReason(), Toast.LENGTH_LONG);
		    		toast.show();
	    		}
	    	}
	    }				
		
		@Override
		protected void onPostExecute(LoginResult result) {
			try{
				hideLoginProgress();
				enableLoginAgain();
			}catch(Exception ee){
			}				
			
			// A failure whose context is AUTH_CODE_NEEDED, in any case, is not an error: the
			// second context is kept and the code UI shown without an alert.
			if (!result.isSuccess()){
				String resultContext = result.getContext();
				if (resultContext != null && resultContext.isEmpty() != true)
				{
					if (resultContext.compareToIgnoreCase("AUTH_CODE_NEEDED") == 0)
					{
						mSecondContext = result.getContext1();
						ShowTwoFactorUI();
						return;
					}
				}
				
				showAlert(result);
			}else{
				
				// Persist username/password
				if (bKeepSignedIn){
					try{
						SharedPreferences prefs = getActivity().getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
						if (prefs != null){
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("username", username);
							editor.putString("password", "");
							editor.putString("customurl", accessp);
							editor.commit();
						}
					}catch(Exception ee){
					}
				} else {
					// Clear saved login
					try{
						SharedPreferences prefs = getActivity().getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
						if (prefs != null){
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("username", "");
							editor.putString("password", "");
							editor.putString("customurl", "");
							editor.commit();
						}
					}catch(Exception ee){
					}					
				}
				
				
				// Store the client
				try{
					// The plain password, the client and the user's full name are kept in the
					// application object for later screens.
					if (getActivity() != null && getActivity().getApplicationContext() != null){
						MainApplication app = (MainApplication)(getActivity().getApplicationContext());
						
						app.setUsername(username);
						app.setPassword(password);
						app.setClient(client);
						
						app.setFullName(result.User.FirstName + " " + result.User.LastName);
					}
				}catch(Exception ee){}
				
				
				try{
					//login success
					mDone = true;
					getDialog().dismiss();
					MainActivity.mThisActivity.OnLoginSuccess();
				} catch (Exception ee) {
					Log.d("TaskManager", "Start defaukt:" + ee.getMessage());
				}
			}
			
			
			// Runs for both success and failure to close the keyboard left open by the fields.
			try{
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(), 0);
			}catch(Exception ee){}
		}		
	}  
}
